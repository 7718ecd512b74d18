package com.zalnero.android.placeandlocation.physicalweb;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;

/**
 * Keeps the nearby places fresh in the background: each time the user switches the screen on, a
 * location update (Wi-Fi and Bluetooth, no GPS) runs, which updates the near-places notification.
 * Runs while the background notifications are switched on.
 */
public class ScreenListenerService extends Service {

	private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RevealPlaceAndLocationService.executeLocationUpdate(false, true, true);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenOnReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
