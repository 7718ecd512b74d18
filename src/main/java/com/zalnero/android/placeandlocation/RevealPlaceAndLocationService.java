/*
 * Runs location scanning inside an Android service that is both started and bound, and shares the
 * results through static state and an event bus. Static helpers such as onPassiveLocationReceived,
 * doBackgroundUpdate and executeLocationUpdate send start intents to onStartCommand. On the first
 * start, onStartCommand creates a HandlerThread whose looper builds the
 * CombinedNetworkLocationScanner and runs the scans posted to it. The scanner reports to
 * PlaceRetrieverAndSelector and to this service; receiveLocationUpdate posts each usable update on
 * the bus, caches it in a static field and stores it as JSON in shared preferences, where
 * getLastLocation can reload it. A Handler on the creating thread stops the service after an idle
 * delay, and onDestroy tears down the scanner and thread and turns passive location receiving back
 * on.
 */
package com.zalnero.android.placeandlocation;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.activity.UncaughtExceptionHandler;
import com.zalnero.android.gcm.LocationUpdateSubmitter;
import com.zalnero.android.placeandlocation.backgroundservicelistener.PassiveLocationChangedReceiver;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.LocationUpdateFinished;
import com.zalnero.android.placeandlocation.events.PlaceAndLocationUpdateStarted;
import com.zalnero.android.placeandlocation.events.PlaceCreationResult;
import com.zalnero.android.placeandlocation.events.PlaceUpdateFinished;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.android.placeandlocation.events.RQPlaceNewcreation;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;

import java.net.ConnectException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Listens to both the place selector (place results) and the scanner (location results), and
 * forwards what they report to the app-wide event bus.
 */
public class RevealPlaceAndLocationService extends Service implements PlaceRetrieverAndSelector.PlaceListener,
		CombinedNetworkLocationScanner.LocationUpdateEventListener {
	/**
	 * Foreground start: onStartCommand treats this action, and any action other than the two
	 * below, as app use, so all sensors are on and the two-minute idle shutdown applies.
	 */
	public final static String ACTION_STARTMODEAPP = "com.zalnero.android.placeandlocationservice.activityRefreshRequest";
	/**
	 * Background start: GPS stays off, Wi-Fi and Bluetooth follow the intent extras, and the
	 * service stops after 50 seconds if no activity is active.
	 */
	public final static String ACTION_STARTMODEBACKGROUNDUPDATE = "com.zalnero.android.placeandlocationservice.backgroundRefreshRequest";
	/**
	 * Scheduled start: like a background start, but Wi-Fi and Bluetooth are always on and no extra
	 * scan is triggered when the thread already runs.
	 */
	public final static String ACTION_SCHEDULEDBACKGROUNDUPDATE = "com.zalnero.android.placeandlocationservice.scheduledUpdate";

	public final static String PARAM_IN_MSG = "imsg";
	public final static String PARAM_OUT_MSG = "omsg";
	public static final String EXTRA_SHOW_TOAST = "EXTRA_SHOW_TOAST";
	public static final String EXTRA_USE_WIFI = "EXTRA_USE_WIFI";
	public static final String EXTRA_USE_Bluetooth = "EXTRA_USE_BT";
	public static final String SHARED_PREFS = "com.zalnero.android.app.location";
	/**
	 * Idle time before delayedShutdown runs after a foreground start or an unbind: 2 * 60 * 1000 =
	 * 120000 ms.
	 */
	private static long shutdownDelay = 2 * 60 * 1000;
	public static String uselnsBackgroundNotifications = "use_lns_in_background_notifications";
	public static String showLnsNotificationsOnLockScreen = "show_lns_on_lockscreen";
	/**
	 * Set to true only at the end of initService; until then executeLocationUpdate and
	 * executeGPSLocationUpdate drop their requests without sending an intent.
	 */
	private static boolean initialised = false;

	private static String pref_last_AGPS_DATA_update = "AgpsDataUpdateDoneAT";

	/**
	 * Created on the looper thread by initService and shared by every static helper; it stays null
	 * until that thread has run.
	 */
	protected static CombinedNetworkLocationScanner combinedNetworkLocationScanner;

	protected static PlaceRetrieverAndSelector placeRetrieverAndSelector;

	/**
	 * Holds the first instance created, and onCreate never replaces it.
	 */
	public static RevealPlaceAndLocationService thisclass;

	public static Date downloadedloaded_last_AGPS_DATA_AT = null;

	/**
	 * Wall-clock millis of the last receiveLocationUpdate, whether or not the update was usable;
	 * getorRequestBestLastLocation uses it to decide whether a refresh is due.
	 */
	protected static long lastLocationUpdateEmitTime = 0;

	/**
	 * Shared-preferences key under which saveLastLocationResult stores the JSON form of the last
	 * update.
	 */
	private static final String lastLocationSettingName = "lastLocationScanResultv1";
	protected static LocationUpdate lastLocationUpdate = null;

	private static PlacesNearby lastPlacesNearby = null;
	private static SelectedPlaceSuggestionsEvent lastSelectedPlaceSuggestions = null;
	int mStartMode; // indicates how to behave if the service is killed
	/**
	 * Created on the thread that builds the service (the main thread), so delayedShutdown runs
	 * there, not on the looper thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reports only whether the GPS provider is switched on in settings, not whether a fix exists.
	 */
	public static boolean isGPSEnabled() {
		LocationManager locationManager = (LocationManager) MainApplication
				.getAppContext().getSystemService(Context.LOCATION_SERVICE);

		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@SuppressLint("NewApi")
	public static void onPassiveLocationReceived(Location location) {
		// Filters passive fixes before waking the service: power-save mode drops the fix, and a
		// screen that is on forces it through.
		if (Constants.isdevversion) Log.i("Location","onPassiveLocationReceived");
		boolean submitnewlocation = false;
		// Passing false means only memory and preferences are read; no scan is started just to
		// make this comparison.
		LocationUpdate old = RevealPlaceAndLocationService.getLastLocation(false);
		
		try {
			PowerManager powerManager = (PowerManager) MainApplication
					.getAppContext().getSystemService(Context.POWER_SERVICE);
			boolean powermanager_screenignottered = false;
			if (Build.VERSION.SDK_INT >= 20) {
				if (powerManager.isInteractive()) {
					powermanager_screenignottered = true;
				}
			} else {
				if (powerManager.isScreenOn()) {
					powermanager_screenignottered = true;
				}
			}
			// Returning here skips the submit below, because the early return is not caught by the
			// catch block.
			if (Build.VERSION.SDK_INT >= 21 && powerManager.isPowerSaveMode()) {
				return;
			}
			// Submits when there is no usable earlier point, when the new fix lies at a distance
			// of 10.0 or more from it by Point.distanceTo, or when the screen is on.
			if (old == null
					|| old.location == null
					|| old.location.currentlocation == null
					|| old.location.currentlocation.getBestPoint() == null
					|| old.location.currentlocation.getBestPoint()
							.distanceTo(
									new org.geojson.geometry.Point(location
											.getLongitude(), location
											.getLatitude(), location
											.getAccuracy())) >= 10.0F
							|| powermanager_screenignottered) {
				submitnewlocation = true;
			}
		} catch (Exception e) {
			// If anything in the checks fails, the fix is still forwarded rather than lost.
			submitnewlocation = true;
		}

		if (submitnewlocation) {
			Intent intentgeoservice = new Intent(MainApplication.getAppContext(),
					RevealPlaceAndLocationService.class);
			// The fix rides in the intent and is read back in onStartCommand's delayed task, which
			// feeds it to the fused location listener.
			intentgeoservice.putExtra(LocationManager.KEY_LOCATION_CHANGED,
					location);
			intentgeoservice.setAction(ACTION_STARTMODEBACKGROUNDUPDATE);
			MainApplication.getAppContext().startService(intentgeoservice);
		}
	}
	
	public static void doBackgroundUpdate() {
		Intent intentgeoservice = new Intent(MainApplication.getAppContext(),
				RevealPlaceAndLocationService.class);
		intentgeoservice.setAction(ACTION_STARTMODEBACKGROUNDUPDATE);
		// Asks for a Bluetooth-only background scan; onStartCommand reads these extras only when
		// it creates the looper thread.
		intentgeoservice.putExtra(EXTRA_USE_Bluetooth, true);
		intentgeoservice.putExtra(EXTRA_USE_WIFI, false);

		MainApplication.getAppContext().startService(intentgeoservice);
	}

	public static void onScheduledLocationUpdate() {
		if (Constants.isdevversion) Log.i("Location","onScheduledLocationUpdate()");
		Intent intentgeoservice = new Intent(MainApplication.getAppContext(),
				RevealPlaceAndLocationService.class);
		intentgeoservice.setAction(ACTION_SCHEDULEDBACKGROUNDUPDATE);
		MainApplication.getAppContext().startService(intentgeoservice);
	}

	static final String key = "location";

	public static void setLastAGPSUpdateAT(Date updatedate) {
		SharedPreferences.Editor editor = RevealPlaceAndLocationService
				.getSharedPreferences().edit();
		editor.putLong(pref_last_AGPS_DATA_update, updatedate.getTime());
		// commit writes synchronously, so the date is on disk before initService or forceResetGPS
		// starts the download.
		editor.commit();
	}

	public RevealPlaceAndLocationService() {
		mAllowRebind = true;
	}

	@Override
	public void onCreate() {
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		// we only do this during one instance because we want to have a running
		// service with all events even if the activity terminates
		if (RevealPlaceAndLocationService.thisclass == null)
			RevealPlaceAndLocationService.thisclass = this;
	}

	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);

	}

	/**
	 * stopSelf stops the started service; Android keeps it alive while clients are still bound.
	 */
	private Runnable delayedShutdown = new Runnable() {
		@Override
		public void run() {
			stopSelf();
		}
	};

	private void cancelShutdown() {
		// Removes every pending post of delayedShutdown, so each new post below replaces the
		// earlier countdown instead of adding another one.
		handler.removeCallbacks(delayedShutdown);
	}

	@Override
	@SuppressLint("NewApi")
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Passive fixes are handled by this running service; onDestroy turns the receiver back on.
		PassiveLocationChangedReceiver.disablePassiveReceiving(this);
		if (intent != null && intent.hasExtra(EXTRA_SHOW_TOAST)) {
			intent.getBooleanExtra(EXTRA_SHOW_TOAST, false);
		}

		// The thread field is static and cleared only in onDestroy, so this branch runs once for
		// each service lifetime and registers with the bus once.
		if (serviceListenerThread == null) {
			if (intent != null
					&& intent.getAction() != null
					&& ((intent.getAction().equals(
							ACTION_STARTMODEBACKGROUNDUPDATE)) || (intent.getAction().equals(
									ACTION_SCHEDULEDBACKGROUNDUPDATE)))) {
				try {
					if (!MainApplication.isActivityActive()) {
						// The 50-second limit is set only when no activity is in front; otherwise
						// the service keeps running until something else stops it.
						cancelShutdown();
						handler.postDelayed(delayedShutdown, 50 * 1000);
					}
				} catch (Exception e) {
				}
				PlaceRetrieverAndSelector
						.getOrCreatePlaceRetrieverAndSelector()
						.setBackgroundMode(true);
				
				if (intent != null
						&& intent.getAction() != null
						&& (intent.getAction().equals(
								ACTION_SCHEDULEDBACKGROUNDUPDATE))) {
					// The four arguments are usegps, usewifi, usebluetooth and backgroundstart, so
					// a scheduled start scans Wi-Fi and Bluetooth without GPS.
					serviceListenerThread = new LooperThread(
							false,
							true,
							true, true);
				} else {
					// This is reached only for ACTION_STARTMODEBACKGROUNDUPDATE; senders that set
					// no extras, such as onPassiveLocationReceived, get false for both Wi-Fi and
					// Bluetooth.
					serviceListenerThread = new LooperThread(
							false,
							intent.getBooleanExtra(EXTRA_USE_WIFI, false),
							intent.getBooleanExtra(EXTRA_USE_Bluetooth, false),
							true);
				}
			} else {
				PlaceRetrieverAndSelector
						.getOrCreatePlaceRetrieverAndSelector()
						.setBackgroundMode(false);
				serviceListenerThread = new LooperThread(
						true,
						true,
						true,
						true);
				try {
					cancelShutdown();
					handler.postDelayed(delayedShutdown, shutdownDelay);
				} catch (Exception e) {
				}
			}
			// Starting the thread leads to onLooperPrepared, which runs initService and the first
			// scan on that thread.
			serviceListenerThread.start();
			MainApplication.eventbus.register(this);
		} else {
			// if we are already attached to the background location service,
			// the shutdown timer is only restarted if the action is neither a
			// background nor a scheduled request.
			if (intent != null
					&& intent.getAction() != null
					&& !(intent.getAction().equals(ACTION_STARTMODEBACKGROUNDUPDATE))
					&& !(intent.getAction().equals(ACTION_SCHEDULEDBACKGROUNDUPDATE))) {
				PlaceRetrieverAndSelector
						.getOrCreatePlaceRetrieverAndSelector()
						.setBackgroundMode(false);
				try {
					cancelShutdown();
					handler.postDelayed(delayedShutdown, shutdownDelay);
				} catch (Exception e) {
				}
			}
			
			// This call runs on the main thread, not through the looper thread's handler, and
			// covers every non-scheduled action, background ones included.
			if (intent != null
					&& intent.getAction() != null
					&& !(intent.getAction().equals(ACTION_SCHEDULEDBACKGROUNDUPDATE))
					&& combinedNetworkLocationScanner != null) {
				combinedNetworkLocationScanner.executeUpdate(
						false, true, true, true);
			}
		}

		// Handled for new and running services alike, after the branches above.
		if (intent != null
				&& intent.getAction() != null
				&& intent.getAction().equals(
						ACTION_STARTMODEBACKGROUNDUPDATE)) {
			// the received location is handed to the fused location listener
			// with a delay of 10 seconds.
			MainApplication.scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					if (combinedNetworkLocationScanner != null
							&& combinedNetworkLocationScanner.fusedlocationlistener != null) {
						combinedNetworkLocationScanner.fusedlocationlistener
								.onLocationChanged((Location) intent
										.getExtras().get(
												LocationManager.KEY_LOCATION_CHANGED));
						// we start an update if the screen is active.
						PowerManager powerManager = (PowerManager) MainApplication
								.getAppContext().getSystemService(Context.POWER_SERVICE);
						boolean powermanager_screenis_on = false;
						// The screen check uses isInteractive from SDK 20 and the older isScreenOn
						// below it.
						if (Build.VERSION.SDK_INT >= 20) {
							if (powerManager.isInteractive()) {
								powermanager_screenis_on = true;
							}
						} else {
							if (powerManager.isScreenOn()) {
								powermanager_screenis_on = true;
							}
						}

						// Only when the screen is on does the fed-in fix also trigger a Bluetooth
						// scan (Wi-Fi and GPS off).
						if (powermanager_screenis_on) {
							combinedNetworkLocationScanner
									.executeUpdate(false, false, true, true);
						}
					}
				}
			}, 10 * 1000, TimeUnit.MILLISECONDS);
		}
		// Asks Android to recreate the service after it is killed; see the null-intent note in the
		// first-start branch.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bound client keeps the service alive, so any pending idle stop is cancelled.
		cancelShutdown();
		return mBinder;
	}

	boolean mAllowRebind; // indicates whether onRebind should be used

	@Override
	public boolean onUnbind(Intent intent) {
		// Starts the two-minute countdown when the last client unbinds; returning true makes
		// Android call onRebind for later binds, which cancels it again.
		handler.postDelayed(delayedShutdown, shutdownDelay);
		return mAllowRebind;
	}

	@Override
	public void onRebind(Intent intent) {
		cancelShutdown();
	}

	/**
	 * Clients get this instance directly, so calls run in the caller's own thread.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onDestroy() {

		// The service is no longer used and is being destroyed
		super.onDestroy();
		
		try {
			// Each cleanup step sits in its own try, so failing to unregister does not stop the
			// scanner teardown below.
			PassiveLocationChangedReceiver.enablePassiveReceive(this);
			MainApplication.eventbus.unregister(this);		
		}
		catch (Exception e) {
		}
		
		try {
			
			combinedNetworkLocationScanner.teardown();
			// Waits two seconds after teardown before the looper is quit, giving work already on
			// the looper thread time to finish.
			SystemClock.sleep(2000);
			if (serviceListenerThread != null) {
				Looper l = serviceListenerThread.mHandler.getLooper();
				if (l != null) {
					l.quit();
				}
			}
			serviceListenerThread.interrupt();
			// Clearing the static thread lets the next onStartCommand build a fresh thread and
			// scanner.
			serviceListenerThread = null;
			Log.i("LOCATION","Zalnero location service shutting down");
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i("LOCATION","Zalnero location service shutting down failed");
		}
	}

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public RevealPlaceAndLocationService getService() {
			// Return this instance of LocalService so clients can call public
			// methods
			return RevealPlaceAndLocationService.this;
		}
	}

	private static LooperThread serviceListenerThread;

	/**
	 * Owns the looper on which the scanner is created and on which all scans posted by the static
	 * helpers run.
	 */
	class LooperThread extends HandlerThread {
		public Handler mHandler;
		boolean usewifi;
		boolean usebluetooth;
		boolean usegps;
		boolean backgroundstart;

		public LooperThread(boolean usegps, boolean usewifi,
				boolean usebluetooth) {
			super("PlaceAndLocationServiceLooperThread");
			this.usegps = usegps;
			this.usewifi = usewifi;
			this.usebluetooth = usebluetooth;
		}

		public LooperThread(boolean usegps, boolean usewifi,
				boolean usebluetooth, boolean backgroundstart) {
			super("PlaceAndLocationServiceLooperThread");
			this.usegps = usegps;
			this.usewifi = usewifi;
			this.usebluetooth = usebluetooth;
			this.backgroundstart = backgroundstart;
		}

		@Override
		protected void onLooperPrepared() {
			// The handler is published only once the looper exists; callers test
			// combinedNetworkLocationScanner, which is set later, before they use mHandler.
			mHandler = new Handler(this.getLooper());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// initService must come first because it creates the scanner that
					// executeUpdate is then called on.
					initService(mHandler);
					// Both branches run the same scan with the thread's flags and false as the
					// fourth argument; backgroundstart is cleared after the first run.
					if (backgroundstart) {
						backgroundstart = false;
						combinedNetworkLocationScanner.executeUpdate(usegps, usewifi, usebluetooth, false);
					} else {
						combinedNetworkLocationScanner.executeUpdate(usegps, usewifi, usebluetooth, false);
					}
				}
			});

		}
	}

	private void initService(Handler handler) {
		// A missing preference reads as 0, which gives Date(0) and marks the assisted-GPS data as
		// never downloaded.
		downloadedloaded_last_AGPS_DATA_AT = new Date(
				RevealPlaceAndLocationService.getSharedPreferences().getLong(
						pref_last_AGPS_DATA_update, 0));
		RevealPlaceAndLocationService.combinedNetworkLocationScanner = new CombinedNetworkLocationScanner(
				handler);

		RevealPlaceAndLocationService.placeRetrieverAndSelector = PlaceRetrieverAndSelector
				.getOrCreatePlaceRetrieverAndSelector();
		
		RevealPlaceAndLocationService.placeRetrieverAndSelector
				.setEventListener(this);
		// The place selector is added before this service, so it is registered first as a listener
		// for the scanner's updates.
		combinedNetworkLocationScanner.addLocationUpdateEventListener(RevealPlaceAndLocationService.placeRetrieverAndSelector);
		combinedNetworkLocationScanner.addLocationUpdateEventListener(this);
		// GPS fixes are gathered by a LocationCollector that reports back into the same scanner.
		combinedNetworkLocationScanner.setGpsSignalReceiver(new LocationCollector(
				RevealPlaceAndLocationService.combinedNetworkLocationScanner));
		if (downloadedloaded_last_AGPS_DATA_AT.getTime() == 0) {
			boolean gps_enabled = RevealPlaceAndLocationService.combinedNetworkLocationScanner.locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (gps_enabled) {
				// if this is the first run where we have an active GPS, we try
				// to download the Assisted GPS Data. The download date is set
				// before the download, so when the download fails it is not
				// tried again at the next startup.
				try {
					RevealPlaceAndLocationService.setLastAGPSUpdateAT(new Date());
					RevealPlaceAndLocationService.combinedNetworkLocationScanner
							.resetGPSanddownloadnewagps();
				} catch (Exception e) {
				}
			}
		}
		// Set last, so static helpers post work only once the scanner is fully wired up.
		RevealPlaceAndLocationService.initialised = true;
	}

	public void deactivateWifi() {
		RevealPlaceAndLocationService.combinedNetworkLocationScanner
				.deactivateWifi();
	}

	public static SharedPreferences getSharedPreferences() {
		return MainApplication.getAppContext().getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
	}

	@Override
	public void receiveLocationUpdate(LocationUpdate lu) {
		// The time is recorded before the usability check, so even an empty update pushes back the
		// refresh that getorRequestBestLastLocation triggers.
		RevealPlaceAndLocationService.lastLocationUpdateEmitTime = System
				.currentTimeMillis();

		try {
			if (lu.location.containsAnyUsableInformation()) {
				// Subscribers receive the update before the types below are overwritten; the same
				// object is then cached and saved.
				MainApplication.eventbus.post(lu);

				// we reset the location update types to REFINEMENT before the
				// update is saved
				lu.location.wifiInformationUpdateType = ELocationUpdateType.REFINEMENT;
				lu.location.cellInformationUpdateType = ELocationUpdateType.REFINEMENT;
				lu.location.bluetoothMovementType = BluetoothBeaconScanResult.EBluetoothMovementType.REFINEMENT;
				lu.location.geoPointLocationUpdateType = ELocationUpdateType.REFINEMENT;

				RevealPlaceAndLocationService.saveLastLocationResult(lu);
			}

		} catch (Exception e) {
		}

		// Runs for every update, usable or not, and also after an exception in the block above.
		LocationUpdateSubmitter.submit(lu);

	}

	public static void saveLastLocationResult(LocationUpdate lastresult) {
		final LocationUpdate lastlocationscanresult = lastresult;
		// Memory is updated at once; the JSON write happens later on the executor, so a reader may
		// briefly see a newer value in memory than in preferences.
		RevealPlaceAndLocationService.lastLocationUpdate = lastresult;
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String jsonWifiScanResult = MainApplication.objMapper
							.writeValueAsString(lastlocationscanresult);
					if (jsonWifiScanResult != null) {
						SharedPreferences.Editor editor = RevealPlaceAndLocationService
								.getSharedPreferences().edit();
						editor.putString(lastLocationSettingName,
								jsonWifiScanResult);
						editor.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Synchronized so that concurrent getLastLocation calls do not load at the same time; if
	 * reading or parsing fails, the cached value stays as it was.
	 */
	private synchronized static void loadLastLocationScanResult() {
		try {
			String lastscanresult = RevealPlaceAndLocationService
					.getSharedPreferences().getString(lastLocationSettingName,
							null);
			LocationUpdate lwsr = MainApplication.objMapper.readValue(
					lastscanresult, LocationUpdate.class);
			if (lwsr != null) {
				RevealPlaceAndLocationService.lastLocationUpdate = lwsr;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void nearPlacesAround(PlacesNearby places) {
		// Caches the result before posting it, so getLastEmitPlacesNearby can serve late
		// subscribers.
		RevealPlaceAndLocationService.lastPlacesNearby = places;
		MainApplication.eventbus.post(places);
	}

	@Override
	public void placeSelected(SelectedPlaceSuggestionsEvent places) {
		// Same caching as nearPlacesAround, so getLastEmitSelectedPlaceSuggestions returns the
		// most recent suggestions.
		lastSelectedPlaceSuggestions = places;
		MainApplication.eventbus.post(places);
	}

	/**
	 * Lets a background thread block until a location exists: it returns the cached or scanner
	 * value at once, or waits for the next LocationUpdate posted on the bus.
	 */
	public static class LocationUpdateWaiter {
		LocationUpdate locationUpdate = null;
		private Boolean found = false;

		public LocationUpdate waitandGetLocationUpdate(int timeoutmillis)
				throws Exception {
			// Registers before asking for a location, so an update posted during the request still
			// reaches onEventBackgroundThread.
			MainApplication.eventbus.register(this);
			locationUpdate = RevealPlaceAndLocationService
					.getorRequestBestLastLocation();
			SystemClock.sleep(5);
			synchronized (found) {
				if (locationUpdate != null) {
					MainApplication.eventbus.unregister(this);
					return locationUpdate;
				}
				try {
					// Returns when notified or after timeoutmillis; on timeout locationUpdate may
					// still be null, and a timeout of 0 waits with no limit, as Object.wait
					// defines.
					found.wait(timeoutmillis);
				} catch (Exception e) {
					MainApplication.eventbus.unregister(this);
					throw e;
				}
			}
			MainApplication.eventbus.unregister(this);
			return locationUpdate;
		}

		/**
		 * Invoked by the event bus for each posted LocationUpdate while the waiter is registered;
		 * it stores the update and wakes the waiting thread.
		 */
		public void onEventBackgroundThread(LocationUpdate lu) {
			synchronized (found) {
				locationUpdate = lu;
				// notify on the locked object before the field is replaced
				try {
					found.notifyAll();
				} catch (Exception e) {
				}
				found = true;
			}
		}
	}

	public static void offlineRQPlaceNewcreation(RQPlaceNewcreation e) throws ConnectException {
		// The creation request must carry the location it was made at; otherwise it is refused
		// before the place selector is called.
		if (e.request.extendedLocation == null) {
			throw new InvalidParameterException("location where the place creation request was requested may not be null");
		}
		PlaceRetrieverAndSelector.newPlaceCreation(e);
	}

	public static void executeGPSLocationUpdate() {
		// When the service is not running, the GPS request is not queued: the app-mode start below
		// begins a full scan with GPS instead.
		if (RevealPlaceAndLocationService.serviceListenerThread != null
				&& RevealPlaceAndLocationService.combinedNetworkLocationScanner != null) {
			if (RevealPlaceAndLocationService.initialised) {
				// The GPS update runs on the looper thread, which serializes it with the other
				// scans.
				serviceListenerThread.mHandler.post(new Runnable() {
					@Override
					public void run() {
						combinedNetworkLocationScanner.executeGPSUpdate();
					}
				});
			}
		} else {
			Intent intentgeoservice = new Intent(MainApplication.getAppContext(),
					RevealPlaceAndLocationService.class);
			intentgeoservice
					.setAction(RevealPlaceAndLocationService.ACTION_STARTMODEAPP);
			MainApplication.getAppContext().startService(intentgeoservice);
		}
	}
	
	public static void executeLocationUpdate(final boolean usegps,
			final boolean usewifi, final boolean usebluetooth) {

		// A new selector is only created here; an existing one gets scheduleUpdate before the
		// scan.
		if (placeRetrieverAndSelector == null) {
			placeRetrieverAndSelector = PlaceRetrieverAndSelector
					.getOrCreatePlaceRetrieverAndSelector();
		} else {
			placeRetrieverAndSelector.scheduleUpdate();
		}

		if (RevealPlaceAndLocationService.serviceListenerThread != null
				&& RevealPlaceAndLocationService.combinedNetworkLocationScanner != null) {
			if (RevealPlaceAndLocationService.initialised) {
				// If the scanner exists but initialised is still false, the request is dropped.
				serviceListenerThread.mHandler.post(new Runnable() {
					@Override
					public void run() {
						combinedNetworkLocationScanner.executeUpdate(usegps,
								usewifi, usebluetooth);
					}
				});
			}
		} else {
			Intent intentgeoservice = new Intent(MainApplication.getAppContext(),
					RevealPlaceAndLocationService.class);
			// usegps is not put in the intent, and the background start path builds its thread
			// with GPS off.
			intentgeoservice
					.setAction(RevealPlaceAndLocationService.ACTION_STARTMODEBACKGROUNDUPDATE);

			intentgeoservice
					.putExtra(RevealPlaceAndLocationService.EXTRA_USE_Bluetooth,
							usebluetooth);
			intentgeoservice.putExtra(
					RevealPlaceAndLocationService.EXTRA_USE_WIFI, usewifi);
			MainApplication.getAppContext().startService(intentgeoservice);

		}

	}

	public static void forceResetGPS() {
		// The date is saved before the reset, as initService does, so a failed download is not
		// retried at startup.
		RevealPlaceAndLocationService.setLastAGPSUpdateAT(new Date());
		try {
			// Runs on the caller's thread; if the service has no scanner yet, the error is caught
			// and nothing happens.
			RevealPlaceAndLocationService.combinedNetworkLocationScanner
					.resetGPSanddownloadnewagps();
			RevealPlaceAndLocationService.combinedNetworkLocationScanner.executeUpdate(true, true, true);
			// The second argument is 2 * 60 * 1000 = 120000.
			RevealPlaceAndLocationService.combinedNetworkLocationScanner
					.forceRetrieveGPS(0, 2 * 60 * 1000);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the last location update, from memory or from the preferences.
	 * @param fallbackToActivateSearch when no last location update is available, we activate geo scanners.
	 *                                 This comes with a risk of battery consumption, therefore it should just be used by user activities.
	 */
	public static LocationUpdate getLastLocation(boolean fallbackToActivateSearch) {
		// Checks memory first, then preferences, then, only when asked, the scanner; each later
		// step runs only if the one before produced nothing.
		if (RevealPlaceAndLocationService.lastLocationUpdate != null) {
			return RevealPlaceAndLocationService.lastLocationUpdate;
		}
		RevealPlaceAndLocationService.loadLastLocationScanResult();
		if (RevealPlaceAndLocationService.lastLocationUpdate != null) {
			return RevealPlaceAndLocationService.lastLocationUpdate;
		}
		if (fallbackToActivateSearch)
			return getorRequestBestLastLocation();
		return null;
	}

	/**
	 * Blocks the caller, polling every 200 ms, until combinedNetworkLocationScanner is set on the
	 * looper thread. That thread is started from onStartCommand, which runs on the main thread, so
	 * a background start is requested before polling, and on the main thread null is returned
	 * instead of waiting.
	 */
	public static LocationUpdate getorRequestBestLastLocation() {
		LocationUpdate locationupdate;
		boolean updateneeded = false;
		long time = System.currentTimeMillis();
		if (RevealPlaceAndLocationService.lastLocationUpdate == null) {
			if (RevealPlaceAndLocationService.combinedNetworkLocationScanner == null) {
				Intent startintent = new Intent(MainApplication.getAppContext(),
						RevealPlaceAndLocationService.class);
				startintent.setAction(RevealPlaceAndLocationService.ACTION_STARTMODEBACKGROUNDUPDATE);
				MainApplication.getAppContext().startService(startintent);
				// On the main thread, waiting would block the onStartCommand that creates the
				// scanner, so the caller gets null and must ask again later.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					return null;
				}
			}
			int counter = 0;
			// Ends only when the looper thread has created the scanner; counter matters only when
			// a sleep is interrupted after more than three rounds (over 600 ms), in which case the
			// start intent is sent again.
			while (RevealPlaceAndLocationService.combinedNetworkLocationScanner == null) {
				try {
					Thread.sleep(200);
					counter++;
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (counter > 3) {
						Intent intentgeoservice = new Intent(MainApplication
								.getAppContext(),
								RevealPlaceAndLocationService.class);
						intentgeoservice
								.setAction(RevealPlaceAndLocationService.ACTION_STARTMODEBACKGROUNDUPDATE);
						MainApplication.getAppContext().startService(intentgeoservice);
					}
				}
			}
			// When nothing is cached, the scanner's best known location is returned instead.
			locationupdate = RevealPlaceAndLocationService.combinedNetworkLocationScanner
					.getLastBestKnownLocation();
		} else {
			locationupdate = RevealPlaceAndLocationService.lastLocationUpdate;
		}
		// A refresh is due when the last emit is older than the validity window; e.g. with an emit
		// at 1000, a window of 500 and now 2000, 2000 - 500 = 1500 > 1000. With the initial emit
		// time of 0, it is due whenever now exceeds the window.
		if ((System.currentTimeMillis() - CombinedNetworkLocationScannerConstants.MAX_LAST_LOCATION_UPDATE_VADILITY) > RevealPlaceAndLocationService.lastLocationUpdateEmitTime) {
			updateneeded = true;
		}
		// The refresh is queued on the looper thread; the caller still gets the possibly older
		// value right away.
		if (updateneeded && serviceListenerThread != null) {
			serviceListenerThread.mHandler.post(new Runnable() {
				@Override
				public void run() {
					combinedNetworkLocationScanner.executeUpdate(false, true,
							true);
				}
			});
		}
		return locationupdate;
	}

	public static boolean hasLastLocationEmit() {
		return RevealPlaceAndLocationService.lastLocationUpdate != null;
	}

	public static boolean hasLastNearPlacesEmit() {
		return RevealPlaceAndLocationService.lastPlacesNearby != null;
	}

	public static boolean hasLastPlaceSelectedEmit() {
		return RevealPlaceAndLocationService.lastSelectedPlaceSuggestions != null;
	}

	public static PlacesNearby getLastEmitPlacesNearby() {
		return RevealPlaceAndLocationService.lastPlacesNearby;
	}

	public static SelectedPlaceSuggestionsEvent getLastEmitSelectedPlaceSuggestions() {
		return lastSelectedPlaceSuggestions;
	}

	public static boolean isInitialised() {
		return initialised;
	}

	public static boolean isWifiOriginalStateActive() {
		// Returns false when no scanner exists, which cannot be told apart from Wi-Fi having been
		// off.
		if (RevealPlaceAndLocationService.combinedNetworkLocationScanner != null) {
			return RevealPlaceAndLocationService.combinedNetworkLocationScanner
					.isWifioriginallyon();
		} else {
			return false;
		}
	}

	public static String getWifiMacAddress() {
		return RevealPlaceAndLocationService.combinedNetworkLocationScanner
				.getWifiMacAddress();
	}

	/**
	 * Flags driven by bus events; they change only while the service is registered with the bus,
	 * which happens in onStartCommand.
	 */
	private static boolean isLocationUpdateRunning = false;
	private static boolean isPlaceUpdateRunning = false;

	public static boolean isLocationUpdateRunning() {
		return isLocationUpdateRunning;
	}

	public static boolean isPlaceUpdateRunning() {
		return isPlaceUpdateRunning;
	}

	/**
	 * A start event marks both the location and place phases as running; each finish event below
	 * clears its own flag.
	 */
	public void onEventBackgroundThread(PlaceAndLocationUpdateStarted event) {
		RevealPlaceAndLocationService.isLocationUpdateRunning = true;
		RevealPlaceAndLocationService.isPlaceUpdateRunning = true;
	}

	public void onEventBackgroundThread(LocationUpdateFinished event) {
		RevealPlaceAndLocationService.isLocationUpdateRunning = false;
	}

	public void onEventBackgroundThread(PlaceUpdateFinished event) {
		RevealPlaceAndLocationService.isPlaceUpdateRunning = false;
	}

	@Override
	public void placeOfHappeningCreationDone(PlaceCreationResult pcr) {
		// Forwards the creation result to bus subscribers without caching it, unlike
		// nearPlacesAround and placeSelected.
		MainApplication.eventbus.post(pcr);
	}

}
