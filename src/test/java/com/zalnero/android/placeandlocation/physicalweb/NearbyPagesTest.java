/*
 * Tests the nearby-pages screen and the notification about near places. Setup seeds the stub
 * server with a parking place that has a preview and a cafe that has a website. Each test relies
 * on startTheApp to wait until both places are in the last published set, then drives one of three
 * things: the activity built through Robolectric, the preview retriever, or the notification
 * manager's shadow. A static step counter moves the device on each poll. placeWithPreview and
 * published are also used by NearbyPagePreviewsTest.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.place.Action;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class NearbyPagesTest {

	private StubServer server;

	/**
	 * The tag name is the text that the narrowing test filters by.
	 */
	private static Tag tag(String name) {
		Tag tag = new Tag();
		tag.name = name;
		tag.type = Tag.tagKindOsmTag;
		return tag;
	}

	/** a place of the data provider whose page previews the data at the path */
	static void placeWithPreview(StubServer server, String name, double latitude, String kind, String path) {
		// All such places share one longitude, so only the latitude passed in sets them apart.
		PlaceEntity place = server.places.addDataproviderPlace(name, latitude, 8.5418);
		place.applicationScope = PlaceEntity.applicationScope_professional_service;
		place.tags = new ArrayList<Tag>(Arrays.asList(tag(kind)));
		Action preview = new Action();
		preview.actionType = Action.previewActionType;
		// Paths starting with http are used as they are; any other path gets the provider's base
		// prefix in front.
		preview.dataURL = (path.startsWith("http") ? "" : "https://cloud.dataprovider.example/velnovan-location-data/apiv1/") + path;
		place.actions = new ArrayList<Action>(Arrays.asList(preview));
	}

	@Before
	public void twoPlacesWithPagesNearby() throws Exception {
		server = AppHost.server();
		placeWithPreview(server, "Parkhaus Urania", 47.3770, "parking", "amenity/parking/urania");
		// The parking preview test expects "Free: 17", which is 120 minus 103.
		server.places.setParking("urania", 120, 103);
		PlaceEntity cafe = server.places.addDataproviderPlace("Cafe Sprungli", 47.3771, 8.5416);
		// The cafe carries no preview action, only a website action, and has a different scope
		// from the parking place.
		cafe.applicationScope = PlaceEntity.applicationScope_osm_page;
		cafe.tags = new ArrayList<Tag>(Arrays.asList(tag("cafe")));
		cafe.actions = new ArrayList<Action>(Arrays.asList(Action.createViewWebsiteAction("http://cafe.example/")));
	}

	/** starts the app and waits until the places near the device are published */
	private static void startTheApp() throws Exception {
		AppHost.startApp();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// containsAll ignores extra places, so the stop added in the notification test
				// does not hold up this wait.
				return names(NearPlacesNotificationCenter.getLastPublishedPlaces()).containsAll(Arrays.asList("Parkhaus Urania", "Cafe Sprungli"));
			}
		});
	}

	private static List<String> names(PlacesNearby places) {
		List<String> names = new ArrayList<String>();
		// Null-safe: before any publication the list of names is simply empty, and the wait keeps
		// polling.
		for (int i = 0; places != null && places.nearPlaces != null && i < places.nearPlaces.size(); i++) {
			names.add(places.nearPlaces.get(i).name);
		}
		return names;
	}

	static PlaceEntity published(String name) {
		// Dereferences the last published set without a null check, so call it only after
		// startTheApp has seen the places. Returns null when the name is absent.
		for (PlaceEntity place : NearPlacesNotificationCenter.getLastPublishedPlaces().nearPlaces) {
			if (place.name.equals(name)) {
				return place;
			}
		}
		return null;
	}

	/** opens the nearby pages and answers its first question with yes or no */
	private static NearWebpagesActivity openNearbyPages(boolean activate) {
		NearWebpagesActivity pages = Robolectric.buildActivity(NearWebpagesActivity.class).setup().get();
		// Idling lets the activity's first dialog show before it is fetched as the latest dialog.
		AppHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(activate ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		// Lets the effects of the click settle before the caller inspects the screen.
		AppHost.idle();
		return pages;
	}

	@Test
	public void theNearbyPagesListBothPlacesAndATagNarrowsToOne() throws Exception {
		startTheApp();
		final NearWebpagesActivity pages = openNearbyPages(false);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both seeded places, once loaded.
				return pages.getListAdapter().getCount() == 2;
			}
		});
		// Filters by tag text. An Android Filter runs asynchronously, hence the wait that follows.
		NearWebpagesActivity.getAdapter().getFilter().filter("parking");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pages.getListAdapter().getCount() == 1
						&& "Parkhaus Urania".equals(((PlaceEntity) pages.getListAdapter().getItem(0)).name);
			}
		});
	}

	@Test
	public void theParkingPreviewShowsTheFreeLotsTheProviderSends() throws Exception {
		startTheApp();
		// Fetched once; the wait then polls the retriever for this same object.
		final PlaceEntity parking = published("Parkhaus Urania");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String preview = ActionPreviewRetriever.getPreview(parking);
				return preview != null && preview.contains("Free: 17");
			}
		});
	}

	private static Notification nearbyNotification() {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(notifications).getNotification(894356124);
	}

	@Test
	public void theNotificationListsTheNearPlacesAndAStopFartherAwayUntilItIsSwitchedOff() throws Exception {
		// The stop lies farther north than the two seeded places and has the public transport
		// scope.
		PlaceEntity stop = server.places.addDataproviderPlace("Tramhalt Rennweg", 47.3779, 8.5417);
		stop.applicationScope = PlaceEntity.applicationScope_Publictransport;
		stop.actions = new ArrayList<Action>(Arrays.asList(Action.createViewWebsiteAction("http://tram.example/")));
		// The pages are opened and answered yes before the app starts, unlike in the other tests.
		final NearWebpagesActivity pages = openNearbyPages(true);
		startTheApp();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				walkAFewSteps();
				Notification shown = nearbyNotification();
				// Becomes an empty string when nothing is posted or the notification has no text
				// lines, so the check fails and polling continues.
				String lines = shown == null || shown.extras.get(Notification.EXTRA_TEXT_LINES) == null ? ""
						: Arrays.toString((CharSequence[]) shown.extras.get(Notification.EXTRA_TEXT_LINES));
				return lines.contains("Parkhaus Urania") && lines.contains("Tramhalt Rennweg");
			}
		});

		// The pushes switch is reached through the settings dialog's fragment, found by its tag
		// once the dialog is shown, and is then unchecked.
		new SettingsDialog().popupSettingsDialog(pages);
		AppHost.idle();
		((CompoundButton) pages.getFragmentManager().findFragmentByTag("settingslnsDialog_fragment").getView().findViewById(R.id.view_lns_pushes))
				.setChecked(false);
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Notifications are cancelled first, so a null lookup later can only mean no new one was
		// posted. The current report is kept so that the next report can be detected by reference.
		final PlacesNearby shownBefore = NearPlacesNotificationCenter.getLastPublishedPlaces();
		// a new scan, as the menu's location button starts one, brings a new report
		RevealPlaceAndLocationService.executeLocationUpdate(true, true, true);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				walkAFewSteps();
				// Compared by reference, so any new report object counts, even one with the same
				// places.
				return NearPlacesNotificationCenter.getLastPublishedPlaces() != shownBefore;
			}
		});
		// With pushes off, the new report posts no notification.
		assertEquals(null, nearbyNotification());
		// All three places, the stop included, are still published.
		assertTrue(NearPlacesNotificationCenter.getLastPublishedPlaces().nearPlaces.size() == 3);
	}

	/**
	 * Static, so the count carries over between the tests of this class; only whether it is even
	 * or odd matters.
	 */
	private static int steps;

	/** the device walks back and forth between two spots 33 m apart, so each scan sees it move */
	private static void walkAFewSteps() {
		// An even count picks 47.3772 and an odd count 47.3769, so the first call puts the device
		// at 47.3772.
		AppHost.placeDeviceAt(steps++ % 2 == 0 ? 47.3772 : 47.3769, 8.5417);
	}
}
