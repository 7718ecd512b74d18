/*
 * Checks the location service end to end against the stub server. A scan produces LocationUpdate
 * events with the device point, Wi-Fi and cell data, and PlacesNearby events that combine the
 * server's places, OSM nodes and areas; an upload goes to the server at most once per ten minutes.
 * The test object registers itself on the app's event bus before each test and unregisters after,
 * collecting events in two lists under its own lock. The polling conditions take the same lock.
 * Further tests cover the hourly alarm, the long-press switch between minute and hourly checks,
 * and the dialog shown when every location provider is off.
 */
package com.zalnero.android.placeandlocation;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.backgroundservicelistener.AlarmRegularLocationCheck;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.SignalStrengthBuilder;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class LocationAndPlacesTest {

	private StubServer server;
	/**
	 * Filled by the onEvent handlers; read under the same lock by the polling conditions.
	 */
	private final List<LocationUpdate> updates = new ArrayList<LocationUpdate>();
	private final List<PlacesNearby> places = new ArrayList<PlacesNearby>();

	/**
	 * The bus picks the handler by event type; synchronized on this, the lock the wait conditions
	 * take.
	 */
	public synchronized void onEvent(LocationUpdate update) {
		updates.add(update);
	}

	public synchronized void onEvent(PlacesNearby nearby) {
		places.add(nearby);
	}

	/**
	 * Flattens the place names of every PlacesNearby event received so far, keeping duplicates.
	 */
	private synchronized List<String> placeNames() {
		List<String> names = new ArrayList<String>();
		for (PlacesNearby nearby : places) {
			for (PlaceEntity place : nearby.nearPlaces) {
				names.add(place.name);
			}
		}
		return names;
	}

	@Before
	public void listen() throws Exception {
		server = AppHost.server();
		MainApplication.eventbus.register(this);
	}

	@After
	public void stopListening() {
		MainApplication.eventbus.unregister(this);
	}

	/** the Wi-Fi networks around the device */
	private static void placeWifiAround() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// One network with BSSID 00:11:22:33:44:55 at -60 dBm on 2412 MHz.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("cafe-guest", "00:11:22:33:44:55", "", -60, 2412)));
	}

	/** as the device does while the location service scans: a Wi-Fi scan finishes, the mobile cell reports its signal */
	private static void reportWifiScanAndCell() {
		// The broadcast tells the service that scan results are ready; the cell location and
		// operator are then set on the telephony shadow.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		TelephonyManager telephony = (TelephonyManager) RevealPlaceAndLocationService.thisclass.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1234, 5678);
		shadowOf(telephony).setCellLocation(cell);
		shadowOf(telephony).setNetworkOperator("22801");
		// The signal report is skipped until the service has registered a listener, which is one
		// reason the wait loop repeats this call.
		if (shadowOf(telephony).getListener() != null) {
			shadowOf(telephony).getListener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
					.setCellSignalStrengths(Arrays.<CellSignalStrength>asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build())).build());
		}
	}

	@Test
	public void aScanReportsWhatTheDeviceSeesAndThePlacesAroundItAndUploadsItOncePerTenMinutes() throws Exception {
		server.places.addPlace("Kunsthaus", 47.3703, 8.5481);
		server.places.addDataproviderPlace("Cafe Odeon", 47.3667, 8.5459);
		server.places.addOsmNode(1, 47.3717, 8.5395, "amenity", "restaurant", "name", "Zeughauskeller", "cuisine", "regional",
				"opening_hours", "Mo-Su 11:30-23:00");
		server.places.addOsmNode(2, 47.3690, 8.5380, "amenity", "bench");
		server.places.addArea("city", "Zürich", 47.3769, 8.5417, 10000);
		server.places.addPlace("Bundeshaus", 46.9466, 7.4443);

		placeWifiAround();
		AppHost.startApp();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Placing the device and reporting Wi-Fi and cell are repeated on every poll, so
				// the running service sees them whenever it is ready.
				AppHost.placeDeviceAt(47.3700, 8.5440);
				reportWifiScanAndCell();
				synchronized (LocationAndPlacesTest.this) {
					ExtendedLocation seen = updates.isEmpty() ? null : updates.get(updates.size() - 1).location.currentlocation;
					// Done only when the latest update has Wi-Fi networks and cell data, and all
					// four nearby names have arrived across the events.
					return seen != null && seen.wifiInformation != null && !seen.wifiInformation.networksAroundMe.isEmpty() && seen.cellInformation != null
							&& placeNames().containsAll(Arrays.asList("Kunsthaus", "Cafe Odeon", "Zeughauskeller", "Zürich"));
				}
			}
		});
		ExtendedLocation seen = updates.get(updates.size() - 1).location.currentlocation;
		assertEquals(47.3700, seen.getBestPoint().getLatitude(), 0.0001);
		assertEquals(8.5440, seen.getBestPoint().getLongitude(), 0.0001);
		// The BSSID is stored without colons.
		assertEquals("001122334455", seen.wifiInformation.networksAroundMe.get(0).bssid);
		assertEquals(5678, seen.cellInformation.cid);
		// The place far from the device is never among the nearby places.
		assertFalse(placeNames().contains("Bundeshaus"));
		for (PlacesNearby nearby : places) {
			for (PlaceEntity place : nearby.nearPlaces) {
				if (place.name.equals("Zeughauskeller")) {
					// The description is built from the OSM tags: amenity, cuisine and opening
					// hours, with "Mo-Su" written as "Mon-Sun".
					assertEquals("Restaurant; Cuisine: Regional; Mon-Sun 11:30-23:00", place.description);
				}
			}
		}

		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.places.getLocationUploads().size() == 1;
			}
		});
		// a scan within ten minutes of the upload: its collector sends nothing
		RevealPlaceAndLocationService.combinedNetworkLocationScanner.gpsSignalReceiver.receiveNewLocationInfo(updates.get(updates.size() - 1));
		Thread.sleep(6000);
		assertEquals(1, server.places.getLocationUploads().size());
	}

	@Test
	public void theAppServersPlacesStayAmongTheNearbyPlacesBesideOsmPlaces() throws Exception {
		// in St. Gallen: two of the app server's places 30 m and 67 m from the device, and OSM places
		server.places.addPlace("Stiftsbibliothek", 47.42417, 9.37680);
		server.places.addPlace("Kathedrale", 47.42450, 9.37680);
		server.places.addOsmNode(1, 47.42360, 9.37750, "amenity", "cafe", "name", "Cafe Pelikan");
		server.places.addOsmNode(2, 47.42420, 9.37600, "amenity", "restaurant", "name", "Schaefli");
		placeWifiAround();
		AppHost.startApp();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The device point lies between the two server places and the OSM nodes, so all
				// four are within reach of one scan.
				AppHost.placeDeviceAt(47.42390, 9.37680);
				reportWifiScanAndCell();
				synchronized (LocationAndPlacesTest.this) {
					for (PlacesNearby nearby : places) {
						List<String> names = new ArrayList<String>();
						for (PlaceEntity place : nearby.nearPlaces) {
							names.add(place.name);
						}
						if (names.containsAll(Arrays.asList("Stiftsbibliothek", "Kathedrale", "Cafe Pelikan", "Schaefli"))) {
							return true;
						}
					}
					return false;
				}
			}
		});
	}

	@Test
	public void theHourlyAlarmStartsABackgroundScanAndSetsTheNextAlarm() throws Exception {
		AppHost.startApp();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm hourly = regularCheck(alarms);
		// The alarm fires one hour from now, within a tolerance of one minute.
		assertEquals(60 * 60 * 1000, hourly.triggerAtTime - SystemClock.elapsedRealtime(), 60 * 1000);
		shadowOf(alarms).fireAlarm(hourly);
		AppHost.idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RevealPlaceAndLocationService.ACTION_SCHEDULEDBACKGROUNDUPDATE, started.getAction());
		// After firing, a different alarm object is scheduled; compared by reference.
		assertTrue(regularCheck(alarms) != hourly);
	}

	@Test
	public void aLongPressOnTheLocationButtonSwitchesToChecksEveryMinuteAndAnotherBackToHourly() throws Exception {
		View locate = AppHost.startApp().get().findViewById(R.id.menu_list_locationupdate_button);
		// Each long press toggles the check interval: the first sets one minute, the second
		// restores one hour.
		locate.performLongClick();
		assertEquals(60 * 1000, AlarmRegularLocationCheck.getAlarmWaitTimeMillis());
		locate.performLongClick();
		assertEquals(60 * 60 * 1000, AlarmRegularLocationCheck.getAlarmWaitTimeMillis());
	}

	private static ScheduledAlarm regularCheck(AlarmManager alarms) {
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Finds the alarm by the component class of its PendingIntent's saved intent; null
			// when none is scheduled.
			if (AlarmRegularLocationCheck.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void withEveryLocationProviderOffTheAppAsksToSwitchOneOn() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS and network providers both disabled, the start must lead to the dialog titled
		// with the cannot-find-location text.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AppHost.startApp(false);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof AlertDialog && dialog.isShowing()
							&& AppHost.string(R.string.cant_find_location).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
