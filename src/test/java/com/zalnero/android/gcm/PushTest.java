/*
 * Checks push registration and the notifications that incoming pushes show, with the stub server
 * recording every registration. Tests start the app and accept the terms through the dialog, then
 * poll the server's registration list until it reaches an expected count. push() delivers a
 * receive broadcast and keeps running the main looper and started services until a notification
 * appears or three seconds pass.
 */
package com.zalnero.android.gcm;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.views.Menu;
import com.zalnero.notification.NotificationRegisterDTO;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class PushTest {

	private StubServer server;

	@Before
	public void start() throws Exception {
		server = AppHost.server();
		AppHost.installPlayServices();
	}

	/**
	 * Waits until the count equals the given number exactly, not until it reaches at least that
	 * number.
	 */
	private void waitForRegistrations(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.notifications.getRegistrations().size() == count;
			}
		});
	}

	/**
	 * Clicks the positive button of every showing dialog whose title is the terms title.
	 */
	private static void acceptTheTerms() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && AppHost.string(R.string.accept_terms_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
	}

	@Test
	public void acceptingTheTermsRegistersForPushesWithThePositionAndTheIdIsRenewedAfterTwoDays() throws Exception {
		AppHost.startApp();
		// Nothing is registered before the terms are accepted.
		assertTrue(server.notifications.getRegistrations().isEmpty());
		acceptTheTerms();
		waitForRegistrations(1);
		NotificationRegisterDTO first = server.notifications.getRegistrations().get(0);
		// The registration carries the device position, matched to within 0.01 degrees of
		// latitude.
		assertEquals(47.3769, first.location.getBestPoint().getLatitude(), 0.01);

		// A second forced location submit registers again, but keeps the same id because the last
		// registration is recent.
		LocationUpdateSubmitter.forcesubmit(RevealPlaceAndLocationService.getLastLocation(false));
		waitForRegistrations(2);
		assertEquals(first.regId, server.notifications.getRegistrations().get(1).regId);

		// Moves the last registration date back three days (259,200,000 ms), past the two days the
		// test name gives, so the next submit gets a new id.
		GcmRegistration.getGCMPreferences().edit()
				.putLong(GcmRegistration.PROPERTY_LASTGCMREGISTERDATE, System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L).commit();
		LocationUpdateSubmitter.forcesubmit(RevealPlaceAndLocationService.getLastLocation(false));
		waitForRegistrations(3);
		assertNotEquals(first.regId, server.notifications.getRegistrations().get(2).regId);
	}

	@Test
	public void aNewRangeInTheNotificationSettingsIsRegistered() throws Exception {
		ActivityController<ZalneroMainActivity> app = AppHost.startApp();
		acceptTheTerms();
		waitForRegistrations(1);
		// The first registration uses range 20000; picking spinner entry 1 must lead to a
		// registration with 1000.
		assertEquals(20000, server.notifications.getRegistrations().get(0).notificationRange);
		Menu.openSettingsDialog();
		AppHost.idle();
		// Each dialog fragment is looked up by tag after idle(), so the fragment transaction has
		// run before its view is searched.
		app.get().getSupportFragmentManager().findFragmentByTag("settingsDialog_fragment").getView()
				.findViewById(R.id.popup_settings_gcm_settings).performClick();
		AppHost.idle();
		((Spinner) app.get().getSupportFragmentManager().findFragmentByTag("gcmSettingsDialog_fragment").getView()
				.findViewById(R.id.notificationRange_spinner)).setSelection(1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<NotificationRegisterDTO> sent = server.notifications.getRegistrations();
				// Only the latest registration must carry the new range; earlier ones are ignored.
				return sent.get(sent.size() - 1).notificationRange == 1000;
			}
		});
	}

	/** @return the notification a push with this message shows, null when it shows none */
	private static Notification push(String message) throws Exception {
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing earlier notifications keeps a previous push from ending the wait, so the first
		// notification afterwards belongs to this push.
		notifications.cancelAll();
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message),
				null);
		// A 3000 ms deadline with 20 ms sleeps allows about 150 rounds of looper and service work.
		long until = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < until && shadowOf(notifications).getAllNotifications().isEmpty()) {
			AppHost.idle();
			AppHost.runStartedServices();
			Thread.sleep(20);
		}
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		// Null means nothing was shown within three seconds; tests use this for messages that must
		// be ignored.
		return shown.isEmpty() ? null : shown.get(0);
	}

	private static Intent opens(Notification notification) {
		// The intent saved in the notification's content PendingIntent, which is what a tap would
		// start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void eachPushShowsTheNotificationThatOpensItsScreen() throws Exception {
		AppHost.startApp();
		AppHost.signIn("anna@example.com", "secret1", "Anna");
		assertEquals(null, opens(push("zalnero#1:Ben")).getAction());
		assertEquals(null, opens(push("zalnero#6:Hello everyone:News")).getAction());
		Intent stappOfTheDay = opens(push("zalnero#3:guid-1:Ben:ben"));
		assertEquals("com.zalnero.action.viewStappOfTheDay", stappOfTheDay.getAction());
		assertEquals("market://details?id=com.zalnero.android", opens(push("zalnero#4:99999")).getDataString());
		Intent comment = opens(push("zalnero#5:guid-2:Anna:anna:Ben:ben"));
		assertEquals("com.zalnero.action.viewCommentOfWa", comment.getAction());
		assertEquals("guid-2", comment.getStringExtra("WAGUID"));
		assertTrue(push("zalnero#7:Ben:ben:30000:" + System.currentTimeMillis()) != null);
		assertEquals("com.zalnero.action.showProfile", opens(push("zalnero#8:Ben:ben:Kunsthaus")).getAction());
		// A JSON message gives a notification with two action buttons, checked by index 0 and 1.
		Notification request = push("{\"guid\":\"request-1\",\"title\":\"The lake today?\",\"message\":\"Post a stapp of the lake\"}");
		assertEquals("com.zalnero.action.postingview", shadowOf(request.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals("com.zalnero.action.bulkuploadview", shadowOf(request.actions[1].actionIntent).getSavedIntent().getAction());
		// An unknown type after the marker, and plain text, both show nothing, so each of these
		// calls waits the full three seconds.
		assertEquals(null, push("zalnero#x:Ben"));
		assertEquals(null, push("Please post a stapp of the lake"));
	}
}
