/*
 * Checks that a place the user names is created on the stub server and then shows up among the
 * nearby places. The test registers itself on the app's event bus before the app starts, so
 * onEvent collects each creation result into a list. It then polls with waitFor three times: first
 * for the nearby places the service emits, then for the collected results, then for the nearby
 * places again after placing the device. The list is read and written only under the test
 * instance's lock, because the bus may deliver on a thread other than the polling one.
 */
package com.zalnero.android.placeandlocation;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.events.PlaceCreationResult;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.android.placeandlocation.events.RQPlaceNewcreation;
import com.zalnero.placeandlocation.place.PlaceEntity;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class PlaceCreationTest {

	/**
	 * Filled by onEvent and read by the second wait; both hold the test instance's lock.
	 */
	private final List<PlaceCreationResult> created = new ArrayList<PlaceCreationResult>();

	public synchronized void onEvent(PlaceCreationResult result) {
		created.add(result);
	}

	/**
	 * Returns an empty list, never null, while no nearby report has been emitted or the report has
	 * no places, so the polls just see false and try again.
	 */
	private static List<String> nearbyNames() {
		List<String> names = new ArrayList<String>();
		PlacesNearby nearby = RevealPlaceAndLocationService.getLastEmitPlacesNearby();
		if (nearby != null && nearby.nearPlaces != null) {
			for (PlaceEntity place : nearby.nearPlaces) {
				names.add(place.name);
			}
		}
		return names;
	}

	@After
	public void stopListening() {
		// The bus is a static field that outlives the test, so without this a later test could
		// still deliver results into this instance.
		MainApplication.eventbus.unregister(this);
	}

	@Test
	public void aPlaceTheUserNamesIsSelectedAndCreatedOnTheServer() throws Exception {
		AppHost.server().places.addPlace("Kunsthaus", 47.3771, 8.5419);
		// Registered before the app starts, so no creation result can be posted before the test
		// listens.
		MainApplication.eventbus.register(this);
		AppHost.startApp();
		AppHost.signIn("anna@example.com", "secret1", "Anna");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return nearbyNames().contains("Kunsthaus");
			}
		});
		RQPlaceNewcreation creation = new RQPlaceNewcreation();
		creation.request = new PlaceOrHappeningCreationRequest();
		creation.request.userEnteredName = "Rooftop Bar";
		// The request takes the position the service last reported, so the new place lies where
		// the device is.
		creation.request.extendedLocation = RevealPlaceAndLocationService.getLastLocation(false).location.currentlocation;
		// The response is expected to carry this same id back, as the assertions below check.
		creation.request.tmpCreationRequestClientSideGUID = "request-1";
		RevealPlaceAndLocationService.offlineRQPlaceNewcreation(creation);
		// Checked straight after the call, without waiting: the named place is selected before the
		// server answers.
		assertEquals("Rooftop Bar", RevealPlaceAndLocationService.getLastEmitSelectedPlaceSuggestions().selectedplace.name);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (PlaceCreationTest.this) {
					return !created.isEmpty();
				}
			}
		});
		// Index 0 is the first result delivered; the wait above ensures there is at least one.
		assertTrue(created.get(0).placeOrHappeningCreationResponse.success);
		assertEquals("request-1", created.get(0).placeOrHappeningCreationResponse.tmpCreationRequestClientSideGUID);
		assertEquals("Rooftop Bar", created.get(0).placeOrHappeningCreationResponse.entity.name);
		// a few steps on: the places are chosen again from those the app keeps, the new one beside the others
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll places the device again, so the check runs once more after every
				// placement until the new place is listed.
				AppHost.placeDeviceAt(47.3775, 8.5417);
				return nearbyNames().contains("Rooftop Bar");
			}
		});
		// The seeded place must still be listed beside the new one.
		assertTrue(nearbyNames().contains("Kunsthaus"));
	}
}
