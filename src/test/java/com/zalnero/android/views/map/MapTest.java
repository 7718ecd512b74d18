/*
 * Tests the map page against a stub server holding three stapps: two near each other and one in
 * another city far away, with the second of them pinned by the user. openMapAs seeds this data,
 * signs the user in through the OAuth exchange, starts the app and opens the map from the menu.
 * The tests then read the marker layer, either through its static set of contained guids or by a
 * stapp's position in the layer, and press the map's filter, style and push controls.
 */
package com.zalnero.android.views.map;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.activity.RevealFragmentPagerAdapter;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenWorldannotationWrapper;
import com.zalnero.android.views.map.layers.WorldAnnotationLayer;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.Date;
import java.util.concurrent.Callable;

import org.geojson.geometry.Point;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class MapTest {

	private StubServer server;
	private ZalneroMainActivity app;
	private String near;
	private String alsoNear;
	private String bern;

	private String post(String author, String text, double latitude, double longitude) {
		WorldAnnotation stapp = new WorldAnnotation();
		stapp.annotationBody = text;
		stapp.localCreationDate = new Date();
		stapp.position = new ExtendedLocation(new Point(longitude, latitude, 20));
		return server.worldAnnotations.add(stapp, author, new Date());
	}

	/** a user signed in with stapps around, one of them pinned, then the map page from the menu */
	private void openMapAs(String uniqueNickName) throws Exception {
		server = AppHost.server();
		String ben = server.users.addUser("ben@example.com", "secret2", "Ben", null);
		near = post(ben, "Quay", 47.3772, 8.5420);
		alsoNear = post(ben, "Opera", 47.3650, 8.5470);
		bern = post(ben, "Bundeshaus", 46.9466, 7.4443);
		String me = server.users.addUser("me@example.com", "secret1", "Me", uniqueNickName);
		server.worldAnnotations.pin(alsoNear, me);
		// Signs in by exchanging the password for access and registering that connection directly,
		// without going through the sign-in screens.
		AndroidZalneroAPIHelper.registerAuthenticatedConnection(
				AndroidZalneroAPIHelper.getRevealOAuthOperations().exchangeCredentialsForAccess(me, "secret1", null));
		app = AppHost.startApp().get();
		app.findViewById(R.id.menu_list_map_button).performClick();
		AppHost.idle();
	}

	private static MapFragment map() {
		return RevealFragmentPagerAdapter.getMapView();
	}

	private static WorldAnnotationLayer<?> stappLayer() {
		// Returns the first layer of the WorldAnnotationLayer type, or null when the map has none.
		for (Layer layer : map().getMapView().map().layers()) {
			if (layer instanceof WorldAnnotationLayer) {
				return (WorldAnnotationLayer<?>) layer;
			}
		}
		return null;
	}

	private void waitForMarkers(final String... guids) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String guid : guids) {
					// containedItems is a static field read directly; the wait ends only when
					// every given guid is in it.
					if (!WorldAnnotationLayer.containedItems.contains(guid)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void theExploreFilterShowsMarkersForTheStappsInView() throws Exception {
		openMapAs(null);
		waitForMarkers(near, alsoNear);
		// The far stapp lies outside the visible region, so it never becomes a marker.
		assertFalse(WorldAnnotationLayer.containedItems.contains(bern));
	}

	@Test
	public void myPinsShowsOnlyThePinnedStapps() throws Exception {
		openMapAs(null);
		waitForMarkers(near, alsoNear);
		app.findViewById(R.id.map_myPinsFilter).performClick();
		AppHost.idle();
		// getPositionof returns -1 for a stapp that is not in the layer, so the pinned stapp must
		// be present and the unpinned one absent.
		assertTrue(stappLayer().getPositionof(server.worldAnnotations.get(alsoNear)) >= 0);
		assertEquals(-1, stappLayer().getPositionof(server.worldAnnotations.get(near)));
	}

	@Test
	public void theStappLayerOfAMapLeftBehindNoLongerFollowsTheStappsShown() throws Exception {
		openMapAs(null);
		waitForMarkers(near);
		// The layer of the first map, kept while a second app start replaces that map.
		WorldAnnotationLayer<?> left = stappLayer();
		// Tapping the marker opens its bubble on this layer; the assertion below checks that the
		// bubble stays open.
		left.onItemSingleTapUp(left.getPositionof(server.worldAnnotations.get(near)), null);
		AppHost.idle();
		app = AppHost.startApp().get();
		app.findViewById(R.id.menu_list_map_button).performClick();
		AppHost.idle();
		// the only filter on is switched off, so the map shows no stapps
		app.findViewById(R.id.map_exploreZalneroFilter).performClick();
		AppHost.idle();
		// The old layer's bubble survived the filter change, so that layer no longer reacts to
		// what the new map shows.
		assertTrue(left.getCurrentOpenBubbleView() != null);
		// on again: the filter's mode is kept for the process, and the next test starts from it
		app.findViewById(R.id.map_exploreZalneroFilter).performClick();
		AppHost.idle();
	}

	@Test
	public void tappingAMarkerAndItsBubbleOpensThatStapp() throws Exception {
		openMapAs(null);
		waitForMarkers(near);
		WorldAnnotationLayer<?> layer = stappLayer();
		int index = layer.getPositionof(server.worldAnnotations.get(near));
		layer.onItemSingleTapUp(index, null);
		AppHost.idle();
		// Clicking the bubble's body must open the full-screen view of that same stapp, checked by
		// guid.
		layer.getCurrentOpenBubbleView().findViewById(R.id.bubble_relativelayout).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FullscreenWorldannotationWrapper.getFullscreeWA() != null
						&& near.equals(FullscreenWorldannotationWrapper.getFullscreeWA().getCurrentWorldAnnotation().guid);
			}
		});
	}

	@Test
	public void aLockedMapStyleAsksForAVoucher() throws Exception {
		openMapAs(null);
		ViewGroup styles = (ViewGroup) app.findViewById(R.id.mapholder_mapswitches_linerlayout);
		// Child index 2 of the style switches is the style expected to be locked.
		styles.getChildAt(2).performClick();
		AppHost.idle();
		// The voucher dialog fragment is found by its tag and must be visible.
		assertTrue(app.getSupportFragmentManager().findFragmentByTag("voucherDialog_fragment").isVisible());
	}

	@Test
	public void anOperatorPushesAMessageToTheVisibleRegion() throws Exception {
		openMapAs("operator_one");
		// A long press on the load-more button opens the message input dialog, and a second dialog
		// then asks for confirmation.
		app.findViewById(R.id.loadMoreZalnero).performLongClick();
		AppHost.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The custom view of the dialog is the message field.
		EditText message = (EditText) shadowOf(ask).getView();
		message.setText("Street festival tonight");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.notifications.getRegionPushes().contains("Street festival tonight");
			}
		});
		// Exactly one push was sent.
		assertEquals(1, server.notifications.getRegionPushes().size());
		// The map's current bounding box must contain the given point.
		assertTrue(map().getCurrentBoundingBox().contains(new org.oscim.core.GeoPoint(47.3769, 8.5417)));
	}
}
