package com.zalnero.android.placeandlocation.locationscanners;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.CombinedNetworkLocationScanner;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult.EBluetoothMovementType;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Ranges the Bluetooth beacons around (AltBeacon, iBeacon-like and Eddystone layouts) through the
 * AltBeacon library and tells the owner of every scan and how the beacons around moved. Without
 * Bluetooth LE, scans end without results.
 */
public class BluetoothScanner implements BeaconConsumer, RangeNotifier {

	/** told of each scan */
	public interface BluetoothUpdate {
		void onNewBluetoothScanResult(EBluetoothMovementType movementType, BluetoothBeaconScanResult scanresult);
	}

	private static final Region ALL_BEACONS = new Region("zalnero-all-beacons", null, null, null);

	private static volatile BluetoothBeaconScanResult lastBluetoothScanResult;
	private static volatile long betweenScanIntervallTimeMillis = 20000L;

	/** forgets the last scan when Bluetooth is switched off */
	public static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
				lastBluetoothScanResult = null;
			}
		}
	};

	private final BluetoothUpdate updateReceiver;
	private BeaconManager beaconManager;

	/**
	 * @param owner the location scanner this one scans for; it is told of each scan through
	 *            updateReceiver
	 */
	public BluetoothScanner(BluetoothUpdate updateReceiver, CombinedNetworkLocationScanner owner) {
		this.updateReceiver = updateReceiver;
	}

	public static BluetoothBeaconScanResult getLastBluetoothScanResult() {
		return lastBluetoothScanResult;
	}

	/** the pause between two scans while the app is in the background */
	public static void setBetweenScanIntervallTimeMillis(long millis) {
		betweenScanIntervallTimeMillis = millis;
	}

	/** starts ranging, in the background mode when asked; does nothing without Bluetooth LE */
	public void executeScan(boolean backgroundmode) {
		try {
			if (beaconManager == null) {
				beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
				if (!beaconManager.checkAvailability()) {
					beaconManager = null;
					return;
				}
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_URL_LAYOUT));
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_UID_LAYOUT));
			}
			beaconManager.setBackgroundBetweenScanPeriod(betweenScanIntervallTimeMillis);
			beaconManager.setBackgroundMode(backgroundmode);
			if (!beaconManager.isBound(this)) {
				beaconManager.bind(this);
			}
		} catch (RuntimeException e) {
			// no Bluetooth LE on this device
			Log.i("BluetoothScanner", "no bluetooth scan: " + e);
			beaconManager = null;
		}
	}

	public void setBackgroundMode() {
		if (beaconManager != null) {
			beaconManager.setBackgroundMode(true);
		}
	}

	public void unbindService() {
		if (beaconManager != null && beaconManager.isBound(this)) {
			beaconManager.unbind(this);
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		beaconManager.addRangeNotifier(this);
		try {
			beaconManager.startRangingBeaconsInRegion(ALL_BEACONS);
		} catch (Exception e) {
			Log.w("BluetoothScanner", "ranging did not start", e);
		}
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		BluetoothBeaconScanResult result = BluetoothBeaconTODataTypeTransformer.computeBlueToothScanResultfromBeacons(beacons);
		EBluetoothMovementType movement = BluetoothBeaconScanResult.computeMovementType(lastBluetoothScanResult, result);
		lastBluetoothScanResult = result;
		updateReceiver.onNewBluetoothScanResult(movement, result);
	}

	@Override
	public Context getApplicationContext() {
		return MainApplication.getAppContext();
	}

	@Override
	public void unbindService(ServiceConnection connection) {
		getApplicationContext().unbindService(connection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		return getApplicationContext().bindService(intent, connection, flags);
	}
}
