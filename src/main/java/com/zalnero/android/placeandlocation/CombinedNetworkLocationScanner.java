package com.zalnero.android.placeandlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.backgroundservicelistener.AlarmRegularLocationCheck;
import com.zalnero.android.placeandlocation.events.LocationProviderInactiveEvent;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.LocationUpdateFinished;
import com.zalnero.android.placeandlocation.events.PlaceAndLocationUpdateStarted;
import com.zalnero.android.placeandlocation.events.PlaceUpdateFinished;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.android.placeandlocation.locationscanners.BluetoothScanner;
import com.zalnero.android.placeandlocation.locationscanners.BluetoothScanner.BluetoothUpdate;
import com.zalnero.android.placeandlocation.locationscanners.CellScanner;
import com.zalnero.android.placeandlocation.locationscanners.ForwardingLocationListener;
import com.zalnero.android.placeandlocation.locationscanners.FusedFilteringLocationListener;
import com.zalnero.android.placeandlocation.locationscanners.FusedFilteringLocationListener.LastLocation;
import com.zalnero.android.placeandlocation.locationscanners.PlaceAndLocationTransformationComputationUtils;
import com.zalnero.android.placeandlocation.locationscanners.PublishScanResult;
import com.zalnero.android.placeandlocation.locationscanners.WifiScanner;
import com.zalnero.android.placeandlocation.placecaching.AOverpassQueryResultCache;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult.EBluetoothMovementType;
import com.zalnero.placeandlocation.locationdatatypes.cell.CellInfo;
import com.zalnero.placeandlocation.locationdatatypes.wifi.WifiScanResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * class doing the actual scanning
 * 
 */
@SuppressLint("NewApi")
public class CombinedNetworkLocationScanner implements
		FusedFilteringLocationListener.LocationUpdateReeiver,
		CellScanner.PublishScanResult, PublishScanResult, BluetoothUpdate {

	/**
	 * Receivers of each published LocationUpdate. Adding does not check for duplicates, so a
	 * listener added twice gets each update twice, and this class has no method to remove one.
	 */
	protected List<LocationUpdateEventListener> eventReceiver = new ArrayList<LocationUpdateEventListener>();
	/**
	 * Optional receiver that gets raw GPS fixes, after a delay, and every LocationUpdate that
	 * publishLocation builds, even one with no data; each use checks it for null.
	 */
	protected LocationCollector gpsSignalReceiver;

	protected LocationManager locationManager;
	/**
	 * Newest fused location; set by recieveLocationUpdate or by the fused fallback in
	 * publishLocation and getLastBestKnownLocation, and never cleared in this class.
	 */
	protected Location lastLocation;
	/**
	 * Newest raw GPS fix. GPSEXTRA_CHECK_Timeout uses it to judge whether GPS delivered in time,
	 * and the publish code adds it as a second point when it lies near a non-GPS location.
	 */
	protected Location lastGPSLocation;
	protected WifiScanResult lastWifiInformation;
	protected CellInfo lastCellInfo;
	/**
	 * Bound to the main looper, so the delayed GPS start and the early return to normal mode run
	 * on the main thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Each type starts as INITIAL (Bluetooth as REFINEMENT) and publishLocation resets all of them
	 * to REFINEMENT, so INITIAL only describes data gathered before the first publish.
	 */
	protected ELocationUpdateType lastLocationUpdateType = ELocationUpdateType.INITIAL;
	protected ELocationUpdateType lastWifiInformationUpdateType = ELocationUpdateType.INITIAL;
	protected EBluetoothMovementType lastBluetoothMovementType = EBluetoothMovementType.REFINEMENT;
	protected ELocationUpdateType lastCellInfoUpdateType = ELocationUpdateType.INITIAL;

	/**
	 * Only read in likelyCellmovementOccured; this class never assigns it, so it stays false
	 * unless set from outside.
	 */
	protected boolean isactivemode;

	protected FusedFilteringLocationListener fusedlocationlistener;
	protected LocationListener gpslocationlistener;
	protected LocationListener networklocationlistener;

	protected WifiScanner wifiScanner;
	protected CellScanner cellScanner;
	protected BluetoothScanner bluetoothScanner;

	protected boolean initialized = false;

	/**
	 * Start time of the last accepted cycle, zero before any. Bluetooth results schedule a publish
	 * only once the cycle is more than 10 seconds old.
	 */
	private long lastscanstarttime = 0;

	/**
	 * Compared against MIN_DURATION_BETWEEN_PUSH_UPDATES in executeUpdate; this class never
	 * assigns it, so at its default of zero the throttle check passes once the clock exceeds that
	 * duration.
	 */
	protected long lastpushexecuteTime;

	/**
	 * Pending return to normal mode. executeUpdate cancels and replaces it, so only the newest
	 * cycle's timeout stops the providers; the early stop in publishLocation also cancels it.
	 */
	ScheduledFuture<?> setbackfuture = null;

	private CombinedNetworkLocationScanner thiservice;
	/**
	 * Set when a cycle starts and cleared by setBacktoNormalMode. While it is set, executeUpdate
	 * returns at once, so overlapping requests are dropped, not queued.
	 */
	private boolean updateinprogress;

	Runnable setbackrunnable = new Runnable() {
		@Override
		public void run() {
			// The reference is cleared before the mode switch so the early stop in publishLocation
			// does not cancel a task that is already running.
			setbackfuture = null;

			setBacktoNormalMode();
		}
	};

	/**
	 * Every scanner gets this object as its callback. The GPS and network listeners both forward
	 * to the same fused listener, so both providers feed one filtered stream back here. The
	 * location manager is fetched from the static RevealPlaceAndLocationService.thisclass, so that
	 * service must exist before construction.
	 */
	public CombinedNetworkLocationScanner(Handler backgroundhandler) {
		wifiScanner = new WifiScanner(this, backgroundhandler);
		this.cellScanner = new CellScanner(this);
		this.bluetoothScanner = new BluetoothScanner(this, this);

		this.fusedlocationlistener = new FusedFilteringLocationListener();
		this.fusedlocationlistener.setUpdateReceiver(this);

		this.gpslocationlistener = new ForwardingLocationListener(
				fusedlocationlistener);

		this.networklocationlistener = new ForwardingLocationListener(
				fusedlocationlistener);

		locationManager = (LocationManager) RevealPlaceAndLocationService.thisclass
				.getSystemService(Context.LOCATION_SERVICE);

		initialized = true;
	}

	/**
	 * Each step has its own try block, so a failure in one scanner does not skip the rest. The
	 * order is the cache, wifi, Bluetooth, cell, then both provider listeners. Flags and already
	 * scheduled tasks are left as they are.
	 */
	public void teardown() {
		try {
			AOverpassQueryResultCache.tearDown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			
			if(wifiScanner != null){
				try {
				wifiScanner.stopwifiscanning();}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			if(bluetoothScanner != null){
				try {
				bluetoothScanner.unbindService();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			if(cellScanner!= null){
				try {
				cellScanner.stopListening();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			if(locationManager != null){
				try {
				locationManager.removeUpdates(networklocationlistener);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try {
				locationManager.removeUpdates(gpslocationlistener);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void addLocationUpdateEventListener(
			LocationUpdateEventListener receiver) {
		this.eventReceiver.add(receiver);
	}

	public void setGpsSignalReceiver(LocationCollector receiver) {
		this.gpsSignalReceiver = receiver;
	}

	public String getWifiMacAddress() {
		return this.wifiScanner.getWifiMacAddress();
	}

	public boolean isWifioriginallyon() {
		return wifiScanner.isWifioriginallyon();
	}

	public void setWifioriginallyon(boolean wifioriginallyon) {
		this.wifiScanner.setWifioriginallyon(wifioriginallyon);
	}

	public void deactivateWifi() {
		this.wifiScanner.deactivateWifi();
	}

	public void setBackgroundServiceMode() {
	}

	/**
	 * Starts GPS at once, without the start delay or the accuracy check of GPSActivationFallback.
	 * A timeout task removes the GPS listener after GPS_TIMEOUT ms.
	 */
	public void executeGPSUpdate() {
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isGPSEnabled) {
			locationManager
					.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							CombinedNetworkLocationScannerConstants.GPS_UPDATE_INTERVALL,
							CombinedNetworkLocationScannerConstants.GPS_PROVIDER_MIN_DISTANCE,
							gpslocationlistener);
			MainApplication.scheduler
					.schedule(
							new CombinedNetworkLocationScanner.GPSEXTRA_CHECK_Timeout(),
							CombinedNetworkLocationScannerConstants.GPS_TIMEOUT,
							TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Convenience overload that runs the cycle in foreground mode.
	 */
	public synchronized void executeUpdate(boolean usegps, boolean usewifi,
			boolean usebluetooth) {
		executeUpdate(usegps, usewifi, usebluetooth, false);
	}

	/**
	 * Runs one scan cycle, unless one is already in progress or the push throttle blocks it. The
	 * callers' flags are only a starting point: GPS is forced on when the best known location is
	 * missing or coarse, or when the network provider is disabled.
	 */
	public synchronized void executeUpdate(boolean usegps, boolean usewifi,
			boolean usebluetooth, final boolean backgroundmode) {

		if (updateinprogress == true)
			return;

		// The start time and the next alarm are recorded, and Bluetooth is scanned, even when the
		// throttle below skips the rest of the cycle.
		lastscanstarttime = System.currentTimeMillis();
		AlarmRegularLocationCheck.enablenextalarm();

		if (usebluetooth)
			bluetoothScanner.executeScan(backgroundmode);

		// Throttle: the rest runs only if the last push is at least
		// MIN_DURATION_BETWEEN_PUSH_UPDATES old. Only this branch sets updateinprogress, so a
		// throttled call leaves no cycle open.
		if (lastpushexecuteTime <= System.currentTimeMillis()
				- CombinedNetworkLocationScannerConstants.MIN_DURATION_BETWEEN_PUSH_UPDATES) {
			updateinprogress = true;

			// The started event is posted from the executor, not from the thread holding this
			// method's lock.
			MainApplication.getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					MainApplication.eventbus
							.post(new PlaceAndLocationUpdateStarted());
				}
			});

			// without a known location or with a coarse one, use the gps as well
			if (fusedlocationlistener != null
					&& fusedlocationlistener.getLastBestKnownLocation() != null) {
				// A best fix coarser than 200 m, or a record without a fix, forces GPS even if the
				// caller passed false. For example, a 350 m fix turns GPS on, while a 40 m fix
				// leaves usegps as the caller gave it.
				if (fusedlocationlistener.getLastBestKnownLocation().bestlastknownlocation == null
						|| fusedlocationlistener.getLastBestKnownLocation().bestlastknownlocation
								.getAccuracy() > 200) {
					usegps = true;
				}

			}

			boolean network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (network_enabled) {

				// The network listener is removed first, so the request below starts from a fresh
				// registration.
				locationManager.removeUpdates(networklocationlistener);
				locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				MainApplication.scheduler.schedule(new Runnable() {

					@Override
					public void run() {
						locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}, 2, TimeUnit.SECONDS);
			} else {
				// With no network provider, GPS is the only provider source, so it is forced on.
				usegps = true;
			}

			try {
				// A zero interval and zero distance ask for every network fix the provider
				// produces. A failure here is ignored, so the wifi and cell scans below still
				// start.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
						networklocationlistener);
			} catch (Exception e) {
			}

			// Called even when usewifi is false; the flag is passed through for the scanner to
			// handle.
			wifiScanner.enableWifiScanmodeAndListen(usewifi);

			cellScanner.getValidCellInfo();

			boolean gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (usegps && gps_enabled) {
				// GPS is not started here but after GPS_START_TIME_DELAY through
				// GPSActivationFallback, which may still skip it if a good recent fix exists.
				mHandler.postDelayed(new GPSActivationFallback(),
						CombinedNetworkLocationScannerConstants.GPS_START_TIME_DELAY);
			}

			// Sent when either provider is disabled and reports the state of both.
			if (!network_enabled || !gps_enabled)
				MainApplication.eventbus
						.post(new LocationProviderInactiveEvent(network_enabled,
								gps_enabled));

			try {
				// The previous cycle's timeout is cancelled, so it cannot stop the providers in
				// the middle of this cycle.
				if (this.setbackfuture != null) {
					this.setbackfuture.cancel(false);
					this.setbackfuture = null;
				}
			} catch (Exception e) {
			}

			this.setbackfuture = MainApplication.scheduler.schedule(
					this.setbackrunnable,
					CombinedNetworkLocationScannerConstants.GO_BACK_TO_NON_SCANNING_MODE_AFTER_EXECUTION_DELAY,
					TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Ends a cycle: it clears updateinprogress, removes both provider listeners and puts Bluetooth
	 * into background mode. Cell scanning keeps running. The finished events are posted only if
	 * nothing was published within the last GO_BACK_TO_NON_SCANNING_MODE_AFTER_EXECUTION_DELAY ms;
	 * otherwise publishLocation has already posted LocationUpdateFinished.
	 */
	public synchronized void setBacktoNormalMode() {

		// Example: with a delay of D ms and a last emit at time E, the events are posted only if E
		// < now - D, that is when no publish happened during the window.
		if (this.lastLocationEmit < System
				.currentTimeMillis()
				- CombinedNetworkLocationScannerConstants.GO_BACK_TO_NON_SCANNING_MODE_AFTER_EXECUTION_DELAY
				) {
			MainApplication.getExecutor().execute(new Runnable() {

				@Override
				public void run() {

					MainApplication.eventbus.post(new PlaceUpdateFinished());
					MainApplication.eventbus
							.post(new LocationUpdateFinished());
				}
			});

		}

		updateinprogress = false;
		
		// Each removal has its own try block, so a failure still lets the remaining cleanup steps
		// run.
		try {
			locationManager.removeUpdates(gpslocationlistener);
		}
		catch(Exception e){
		}
		try {
			locationManager.removeUpdates(networklocationlistener);
		}
		catch(Exception e){
		}
		try {
			bluetoothScanner.setBackgroundMode();
		}
		catch(Exception e){
			
		}
		
		// cell scanning is left running
	}

	/**
	 * Delayed GPS start, run on the main-looper handler. When the granularity check is on, a fresh
	 * and precise fused fix makes it return without starting GPS.
	 */
	protected class GPSActivationFallback extends TimerTask {

		@Override
		public void run() {

			if (CombinedNetworkLocationScanner.this.checkLocationGranularityBeforeUsingGps) {
				Location lastlocation = CombinedNetworkLocationScanner.this.fusedlocationlistener
						.getLastBestKnownLocation().bestlastknownlocation;

				// A fix counts as fresh if the fused listener updated within
				// MAX_LAST_LOCATION_UPDATE_VADILITY ms.
				if (lastlocation != null
						&& CombinedNetworkLocationScanner.this.fusedlocationlistener
								.getLastupdatetime() > System.currentTimeMillis()
								- CombinedNetworkLocationScannerConstants.MAX_LAST_LOCATION_UPDATE_VADILITY) {

					if (lastlocation.getAccuracy() < CombinedNetworkLocationScannerConstants.GPS_ACTIVATED_BY_LOCATION_PRECESION_BELOW) {

						return;
					}

				}
			}

			// The provider is checked again because it may have been switched off during the start
			// delay.
			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (isGPSEnabled) {
				locationManager
						.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								CombinedNetworkLocationScannerConstants.GPS_UPDATE_INTERVALL,
								CombinedNetworkLocationScannerConstants.GPS_PROVIDER_MIN_DISTANCE,
								gpslocationlistener);
				MainApplication.scheduler
						.schedule(
								new CombinedNetworkLocationScanner.GPSEXTRA_CHECK_Timeout(),
								CombinedNetworkLocationScannerConstants.GPS_TIMEOUT,
								TimeUnit.MILLISECONDS);

			}
		}
	}

	/**
	 * Stores the fix at once, which the timeout check and the publish code use, and forwards it to
	 * the LocationCollector only after LOCATION_OR_WIFI_CHANGE_PUBLISH_UPDATE_DELAY ms on the
	 * scheduler. This method is not synchronized.
	 */
	@Override
	public void receivenewGPSLocation(final Location newgpslocation) {

		this.lastGPSLocation = newgpslocation;

		MainApplication.scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				if (CombinedNetworkLocationScanner.this.gpsSignalReceiver != null) {
					CombinedNetworkLocationScanner.this.gpsSignalReceiver
							.receivenewGPSLocationAndAssciatedCellInformation(newgpslocation);
				}
			}
		}, CombinedNetworkLocationScannerConstants.LOCATION_OR_WIFI_CHANGE_PUBLISH_UPDATE_DELAY, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs on the scheduler when a GPS window ends and always removes the GPS listener. If no fix
	 * arrived, or the newest is older than GPS_TIMEOUT, and the AGPS data is older than
	 * AGPS_VALID_FOR, it resets the GPS aiding data and tries GPS again through
	 * GPSActivationFallback.
	 */
	protected class GPSEXTRA_CHECK_Timeout extends TimerTask {

		@Override
		public void run() {
			locationManager.removeUpdates(gpslocationlistener);
			if (lastGPSLocation == null
					|| System.currentTimeMillis()
							- lastGPSLocation.getTime() > CombinedNetworkLocationScannerConstants.GPS_TIMEOUT) {
				// Returns early while the last AGPS download is still within AGPS_VALID_FOR. The
				// time is recorded through setLastAGPSUpdateAT before each reset.
				if (System.currentTimeMillis()
						- RevealPlaceAndLocationService.downloadedloaded_last_AGPS_DATA_AT
								.getTime() <= CombinedNetworkLocationScannerConstants.AGPS_VALID_FOR)
					return;

				boolean gps_enabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (gps_enabled) {
					try {
						RevealPlaceAndLocationService
								.setLastAGPSUpdateAT(new Date());
						// Blocks this scheduler thread for about a second because of the sleeps in
						// the reset.
						resetGPSanddownloadnewagps();
						mHandler.postDelayed(new GPSActivationFallback(),
								CombinedNetworkLocationScannerConstants.GPS_START_TIME_DELAY);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * False and never set in this class, so GPSActivationFallback starts GPS whenever the provider
	 * is enabled.
	 */
	private boolean checkLocationGranularityBeforeUsingGps = false;
	/**
	 * Time of the last publish, zero before any. setBacktoNormalMode and
	 * noChangeLocationChangeNotification use it to avoid posting duplicate finished events.
	 */
	protected long lastLocationEmit;

	/**
	 * True from the first callback that schedules a publish until publishLocation clears it. While
	 * it is true, callbacks only update the stored data and types, so all sources share one
	 * delayed publish.
	 */
	protected boolean publishlocationscheduled = false;

	/**
	 * While a publish is pending, an INITIAL or REFINEMENT type is kept and any other type is
	 * replaced by the new one. Otherwise the new type is stored and a publish is scheduled: a fix
	 * finer than LOCATIONACCURACY_FINE_TO_COARSE_LIMIT gets the short delay and a coarser one gets
	 * COARSE_LOCATION_CHANGE_PUBLISH_UPDATE_DELAY.
	 */
	@Override
	public synchronized void recieveLocationUpdate(Location newlocation,
			ELocationUpdateType updateType) {
		// Stored unconditionally, so a pending publish always reads the newest fix.
		lastLocation = newlocation;
		if (publishlocationscheduled) {
			if (lastLocationUpdateType != null
					&& lastLocationUpdateType
							.equals(ELocationUpdateType.INITIAL)) {
				// no change
				lastLocationUpdateType = ELocationUpdateType.INITIAL;
			} else if (lastLocationUpdateType != null
					&& lastLocationUpdateType
							.equals(ELocationUpdateType.REFINEMENT)) {
				// no change, keep it the same
			} else {
				lastLocationUpdateType = updateType;
			}
		} else {
			lastLocationUpdateType = updateType;
			publishlocationscheduled = true;
			// Android reports an accuracy of 0.0 for a fix without accuracy, so such a fix takes
			// the short delay.
			if (newlocation.getAccuracy() < CombinedNetworkLocationScannerConstants.LOCATIONACCURACY_FINE_TO_COARSE_LIMIT)
				publishLocation = MainApplication.scheduler
						.schedule(
								new Runnable() {

									@Override
									public void run() {

										publishLocation();
									}
								},
								CombinedNetworkLocationScannerConstants.LOCATION_OR_WIFI_CHANGE_PUBLISH_UPDATE_DELAY,
								TimeUnit.MILLISECONDS);
			else
				publishLocation = MainApplication.scheduler
						.schedule(
								new Runnable() {

									@Override
									public void run() {

										publishLocation();
									}
								},
								CombinedNetworkLocationScannerConstants.COARSE_LOCATION_CHANGE_PUBLISH_UPDATE_DELAY,
								TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * While a publish is pending, a stored REGIONCHANGE or TOPBEACONCHANGE is not overwritten by
	 * later results. Otherwise the type is stored, and a publish at three times the base delay is
	 * scheduled only if a cycle started more than 10 s ago. For example, with a start at t, a
	 * result at t+4 s schedules nothing and only rides along with other sources, while one at t+12
	 * s schedules a publish.
	 */
	@Override
	public synchronized void onNewBluetoothScanResult(
			EBluetoothMovementType movementType,
			BluetoothBeaconScanResult scanresult) {

		if (publishlocationscheduled) {
			if (lastBluetoothMovementType != null
					&& (lastBluetoothMovementType.equals(EBluetoothMovementType.REGIONCHANGE)
							|| lastBluetoothMovementType.equals(EBluetoothMovementType.TOPBEACONCHANGE))) {
				// keep the already pending region or top beacon change
			} else {

				lastBluetoothMovementType = movementType;

			}
		} else {
			lastBluetoothMovementType = movementType;
			if (lastscanstarttime != 0) {

				if (lastscanstarttime + 10 * 1000l < System
						.currentTimeMillis()) {

					publishlocationscheduled = true;
					publishLocation = MainApplication.scheduler
							.schedule(
									new Runnable() {

										@Override
										public void run() {

											publishLocation();
										}
									},
									CombinedNetworkLocationScannerConstants.LOCATION_OR_WIFI_CHANGE_PUBLISH_UPDATE_DELAY * 3,
									TimeUnit.MILLISECONDS);
				}
			}
		}

	}

	/**
	 * Stores the scan result. The update type is taken only when no publish is pending, and in
	 * that case a publish is scheduled at three times the base delay. A result that arrives while
	 * a publish is pending keeps the earlier type.
	 */
	@Override
	public synchronized void receiveWifiScanResult(
			WifiScanResult wifiScanResult,
			ELocationUpdateType likelymovementoccured) {
		// it is possible, that it gets called using new scan results, while the
		// wifi is updated automatically not during scans

		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		lastWifiInformation = wifiScanResult;

		if (lastWifiInformationUpdateType != null
				&& lastWifiInformationUpdateType
						.equals(ELocationUpdateType.INITIAL)) {
			// no change
			lastWifiInformationUpdateType = ELocationUpdateType.INITIAL;
		}
		if (publishlocationscheduled) {

			if (lastLocationUpdateType != null
					&& lastLocationUpdateType
							.equals(ELocationUpdateType.REFINEMENT)) {
				// no change, keep it the same
			}
		} else {
			lastWifiInformationUpdateType = likelymovementoccured;
			publishlocationscheduled = true;
			publishLocation = MainApplication.scheduler
					.schedule(
							new Runnable() {

								@Override
								public void run() {
									publishLocation();
								}
							},
							CombinedNetworkLocationScannerConstants.LOCATION_OR_WIFI_CHANGE_PUBLISH_UPDATE_DELAY * 3,
							TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * An INITIAL cell type is kept until publishLocation resets it; any other type is replaced,
	 * even while a publish is pending. The delay is seven times the base delay, so a publish
	 * scheduled by a faster source usually carries the cell data first.
	 */
	@Override
	public synchronized void receiveScanResult(CellInfo cellScanResult,
			ELocationUpdateType likelymovementoccured) {
		if (lastCellInfoUpdateType != null
				&& lastCellInfoUpdateType.equals(ELocationUpdateType.INITIAL)) {
			// no change

			lastCellInfoUpdateType = ELocationUpdateType.INITIAL;
		} else {
			lastCellInfoUpdateType = likelymovementoccured;

		}
		lastCellInfo = cellScanResult;

		// this should not be delayed the same way, only if no other event was
		// registered
		// so cell will stay until all other events likled to come
		if (!publishlocationscheduled) {

			publishlocationscheduled = true;
			publishLocation = MainApplication.scheduler
					.schedule(
							new Runnable() {

								@Override
								public void run() {
									publishLocation();
								}
							},
							CombinedNetworkLocationScannerConstants.LOCATION_OR_WIFI_CHANGE_PUBLISH_UPDATE_DELAY * 7,
							TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs a cycle without asking for GPS, though executeUpdate can still force GPS when the best
	 * fix is coarse or the network provider is off.
	 */
	@Override
	public void likelyCellmovementOccured() {
		// refresh without gps, only in active mode
		if (this.isactivemode) {
			this.executeUpdate(false, true, true);
		}
				
	}

	/**
	 * Builds the same kind of update as publishLocation but only returns it: no listeners are
	 * notified and no types are reset. It blocks the calling thread for the first wifi scan and
	 * then 500 ms more. It returns null when there is no geo location, cell data or wifi data.
	 */
	public LocationUpdate getLastBestKnownLocation() {
		LocationUpdate lu = new LocationUpdate();
		// to ensure that we have the first wifi scanresult When the last
		// location was launched
		WifiScanner.ensureFirstWifiScanFinishedWait();
		// and give it some time to be saved into the variable
		SystemClock.sleep(500);

		// Uses the fused listener's update time. The fallback branch below replaces it with the
		// fallback fix's own time.
		lu.location.lastGeoPointLocationUpdateTime = this.fusedlocationlistener
				.getLastupdatetime();

		boolean geolocationexists = false;
		if (this.lastLocation != null) {
			lu.location.currentlocation.geoPointLocations = new ArrayList<>();

			lu.location.currentlocation.geoPointLocations
					.add(PlaceAndLocationTransformationComputationUtils
							.androidLocationToRevealPoint(this.lastLocation));
			lu.location.geoPointLocationUpdateType = this.lastLocationUpdateType;
			// add the last gps fix as well, if it is close to a non-gps location
			if (this.lastGPSLocation != null
					&& !this.lastLocation.getProvider().equals("gps")) {

				// A GPS fix within 51 m of a non-GPS location is added as a second point. A fix
				// that is farther away is left out.
				if (this.lastLocation.distanceTo(this.lastGPSLocation) < 51) {
					lu.location.currentlocation.geoPointLocations
							.add(PlaceAndLocationTransformationComputationUtils
									.androidLocationToRevealPoint(this.lastGPSLocation));
				}

			}
			geolocationexists = true;

		} else {

			LastLocation lo = this.fusedlocationlistener
					.getLastBestKnownLocation();
			if (lo != null && lo.bestlastknownlocation != null) {
				lu.location.currentlocation.geoPointLocations = new ArrayList<>();
				lu.location.lastGeoPointLocationUpdateTime = lo.bestlastknownlocation
						.getTime();
				lu.location.geoPointLocationUpdateType = lo.updateType;

				lu.location.currentlocation.geoPointLocations
						.add(PlaceAndLocationTransformationComputationUtils
								.androidLocationToRevealPoint(lo.bestlastknownlocation));
				// The fused fallback is cached, unless a location arrived meanwhile, so later
				// calls and publishes reuse it without asking the listener again.
				synchronized (this) {
					// Checked again under the lock, so a location that arrived after the first
					// check is not overwritten by the fallback.
					if (this.lastLocation == null) {
						this.lastLocation = lo.bestlastknownlocation;
						this.lastLocationUpdateType = lo.updateType;
					}
				}
				geolocationexists = true;
			}
		}

		// cell and wifi data older than 10 minutes before the geo location are dropped
		lu.location.lastCellUpdateTime = this.cellScanner.getLastupdatetime();
		// Example: with the geo time at 1,000,000 ms and the cell time at 300,000 ms, 300,000 +
		// 600,000 < 1,000,000, so the cell data is left out and its time is set to 0.
		if (lu.location.lastCellUpdateTime
				+ 600000L < lu.location.lastGeoPointLocationUpdateTime)
			lu.location.lastCellUpdateTime = 0;
		else {
			lu.location.currentlocation.cellInformation = this.lastCellInfo;
			lu.location.cellInformationUpdateType = this.lastCellInfoUpdateType;
		}
		lu.location.lastWifiUpdateTime = this.wifiScanner.getLastUpdateTime();
		if (lu.location.lastWifiUpdateTime
				+ 600000L < lu.location.lastGeoPointLocationUpdateTime)
			lu.location.lastWifiUpdateTime = 0;
		else {
			lu.location.currentlocation.wifiInformation = this.lastWifiInformation;
			lu.location.wifiInformationUpdateType = this.lastWifiInformationUpdateType;
		}
		lu.location.currentlocation.bluetoothInformation = BluetoothScanner
				.getLastBluetoothScanResult();

		lu.location.bluetoothMovementType = this.lastBluetoothMovementType;

		// Nothing usable, so the caller gets null instead of an empty update.
		if (!geolocationexists && lu.location.currentlocation.cellInformation == null
				  	  && lu.location.currentlocation.wifiInformation == null) {
			lu = null;
		}
		return lu;
	}

	/**
	 * Handle of the single pending publish, replaced each time a callback schedules one while none
	 * is pending.
	 */
	private ScheduledFuture<?> publishLocation = null;

	/**
	 * Runs from the scheduled task. It cancels and clears the handle, builds the update, notifies
	 * listeners only if some data exists, and always hands the update to the LocationCollector.
	 */
	private synchronized void publishLocation() {
		Log.i("LOCATION", "location found - publish via the bus ");
		try {
			if (publishLocation != null) {
				publishLocation.cancel(false);
				publishLocation = null;
			}
		} catch (Exception e) {
		}

		
		this.lastLocationEmit = System.currentTimeMillis();
		LocationUpdate lu = new LocationUpdate();

		boolean geolocationexists = false;

		// Without a stored location, the fused listener's best fix is cached together with its
		// type, so later publishes reuse it.
		if (lastLocation == null) {
			LastLocation lo = this.fusedlocationlistener
					.getLastBestKnownLocation();
			if (lo != null) {

				this.lastLocation = lo.bestlastknownlocation;

				this.lastLocationUpdateType = lo.updateType;
			}
		}
		if (lastLocation != null) {

			lu.location.lastGeoPointLocationUpdateTime = this.fusedlocationlistener
					.getLastupdatetime();
			lu.location.currentlocation.geoPointLocations = new ArrayList<>();

			lu.location.currentlocation.geoPointLocations
					.add(PlaceAndLocationTransformationComputationUtils
							.androidLocationToRevealPoint(this.lastLocation));

			// add the last gps fix as well, if it is close to a non-gps location
			if (this.lastGPSLocation != null
					&& !this.lastLocation.getProvider().equals("gps")) {

				if (this.lastLocation.distanceTo(this.lastGPSLocation) < 51) {

					lu.location.currentlocation.geoPointLocations
							.add(PlaceAndLocationTransformationComputationUtils
									.androidLocationToRevealPoint(this.lastGPSLocation));

				}
			}
			geolocationexists = true;

			lu.location.geoPointLocationUpdateType = this.lastLocationUpdateType;
		}
		lu.location.lastCellUpdateTime = this.cellScanner.getLastupdatetime();
		// The same ten-minute staleness rule as in getLastBestKnownLocation. Without a geo
		// location, the geo time is whatever LocationUpdate holds by default.
		if (lu.location.lastCellUpdateTime
				+ 600000L < lu.location.lastGeoPointLocationUpdateTime)
			lu.location.lastCellUpdateTime = 0;
		else {
			lu.location.currentlocation.cellInformation = this.lastCellInfo;
			lu.location.cellInformationUpdateType = this.lastCellInfoUpdateType;
		}
		lu.location.lastWifiUpdateTime = this.wifiScanner.getLastUpdateTime();
		if (lu.location.lastWifiUpdateTime
				+ 600000L < lu.location.lastGeoPointLocationUpdateTime)
			lu.location.lastWifiUpdateTime = 0;
		else {
			lu.location.currentlocation.wifiInformation = this.lastWifiInformation;
			lu.location.wifiInformationUpdateType = this.lastWifiInformationUpdateType;
		}
		
		EBluetoothMovementType currentmvtype = lastBluetoothMovementType;
		if (currentmvtype == null
				|| (!currentmvtype.equals(EBluetoothMovementType.REFINEMENT))) {
			lastBluetoothMovementType = currentmvtype;
		}

		lu.location.bluetoothMovementType = lastBluetoothMovementType;

		lu.location.currentlocation.bluetoothInformation = BluetoothScanner
				.getLastBluetoothScanResult();

		if ((geolocationexists
				|| lu.location.currentlocation.cellInformation != null || lu.location.currentlocation.wifiInformation != null)
				&& this.eventReceiver != null
				&& this.eventReceiver.size() > 0) {
			for (LocationUpdateEventListener listener : eventReceiver) {
				listener.receiveLocationUpdate(lu);
				Log.i("LOCATION", "BT MV locationemit");
			}

		}

		// if we have a preceise and actual location, we turn off the gps

		final LocationUpdate finalu = lu;
		// A precise and current result ends the cycle early: after 3 s on the main handler, the
		// pending timeout is cancelled and the providers are stopped.
		if (finalu.location.isActual() && finalu.location.isPreceise()) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (setbackfuture != null) {
							setbackfuture.cancel(false);
							setbackfuture = null;
						}
					} catch (Exception e) {
					}
					try {
						setBacktoNormalMode();
					} catch (Exception e) {
					}
				}
			}, 3000);
		}

		// Every type is reset, so the next publish reports only the changes made after this one.
		this.lastWifiInformationUpdateType = ELocationUpdateType.REFINEMENT;
		this.lastCellInfoUpdateType = ELocationUpdateType.REFINEMENT;
		this.lastBluetoothMovementType = EBluetoothMovementType.REFINEMENT;
		this.lastLocationUpdateType = ELocationUpdateType.REFINEMENT;

		// Cleared so the next callback schedules a fresh publish. Callbacks blocked on this lock
		// see the cleared flag once the method returns.
		publishlocationscheduled = false;
		if (gpsSignalReceiver!= null){
			gpsSignalReceiver.receiveNewLocationInfo(lu);
		}
		
		MainApplication.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				MainApplication.eventbus.post(new LocationUpdateFinished());
			}
		});

	}

	/**
	 * forces a retrieval, use only sporsigically, controlled flow is built
	 * within the class
	 */

	public void forceRetrieveGPS(int startdelayMS, int timeoutdelayMS) {
		// Starts GPS after startdelayMS with a caller-chosen window. It does not change
		// updateinprogress or setbackfuture, and the timeout task still judges staleness by
		// GPS_TIMEOUT.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (isGPSEnabled) {
					locationManager
							.requestLocationUpdates(
									LocationManager.GPS_PROVIDER,
									CombinedNetworkLocationScannerConstants.GPS_UPDATE_INTERVALL,
									CombinedNetworkLocationScannerConstants.GPS_PROVIDER_MIN_DISTANCE,
									gpslocationlistener);
					MainApplication.scheduler.schedule(
							new CombinedNetworkLocationScanner.GPSEXTRA_CHECK_Timeout(),
							timeoutdelayMS, TimeUnit.MILLISECONDS);
				}
			}
		}, startdelayMS);
	}

	/**
	 * Blocks the caller for about a second. It removes the GPS listener, waits, then sends the gps
	 * provider commands to delete aiding data and force XTRA and time injection, and waits again.
	 */
	public void resetGPSanddownloadnewagps() {
		locationManager.removeUpdates(gpslocationlistener);
		SystemClock.sleep(500);
		locationManager.sendExtraCommand("gps", "delete_aiding_data", null);

		Bundle bundle = new Bundle();
		locationManager.sendExtraCommand("gps", "force_xtra_injection", bundle);

		locationManager.sendExtraCommand("gps", "force_time_injection", bundle);

		SystemClock.sleep(500);
	}

	public interface LocationUpdateEventListener {
		public void receiveLocationUpdate(LocationUpdate location);
	}

	public interface GpsSignalReceiver {
		public void receivenewGPSLocationAndAssciatedCellInformation(
				Location newlocation);
	}

	/**
	 * Posts the finished events only when at least one publish has happened and the last one is
	 * older than GO_BACK_TO_NON_SCANNING_MODE_AFTER_EXECUTION_DELAY. Before any publish,
	 * lastLocationEmit is 0 and nothing is posted.
	 */
	@Override
	public void noChangeLocationChangeNotification() {
		if (this.lastLocationEmit != 0 && this.lastLocationEmit < System
				.currentTimeMillis()
				- CombinedNetworkLocationScannerConstants.GO_BACK_TO_NON_SCANNING_MODE_AFTER_EXECUTION_DELAY) {
			MainApplication.getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					MainApplication.eventbus.post(new PlaceUpdateFinished());
					MainApplication.eventbus.post(new LocationUpdateFinished());
				}
			});
		}

	}
}
