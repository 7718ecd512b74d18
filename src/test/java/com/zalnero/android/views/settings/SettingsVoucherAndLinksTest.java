/*
 * Checks the settings dialog and deep links against the stub server with one signed-in user. The
 * helpers open the settings dialog from the menu and, from there, the voucher dialog, each found
 * by its fragment tag after idling. The tests act through the UI or through intents delivered to
 * the running activity. They then poll the server's user store, the app's cached user data or the
 * started activities until the expected effect appears.
 */
package com.zalnero.android.views.settings;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.Menu;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenWorldannotationWrapper;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.user.Feature;
import com.zalnero.user.UserDelegatedGrant;
import com.zalnero.worldannotation.WorldAnnotation;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import org.geojson.geometry.Point;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class SettingsVoucherAndLinksTest {

	private StubServer server;
	private ActivityController<ZalneroMainActivity> app;
	private String anna;

	@Before
	public void signedIn() throws Exception {
		server = AppHost.server();
		app = AppHost.startApp();
		anna = AppHost.signIn("anna@example.com", "secret1", "Anna");
	}

	/**
	 * Opens the settings dialog and returns its fragment's view; idle must run first so the
	 * fragment exists under its tag.
	 */
	private View settings() {
		Menu.openSettingsDialog();
		AppHost.idle();
		return app.get().getSupportFragmentManager().findFragmentByTag("settingsDialog_fragment").getView();
	}

	/**
	 * Goes through settings, so each call also reopens the settings dialog first.
	 */
	private View voucherDialog() {
		settings().findViewById(R.id.popup_voucher).performClick();
		AppHost.idle();
		return app.get().getSupportFragmentManager().findFragmentByTag("voucherDialog_fragment").getView();
	}

	@Test
	public void aValidVoucherUnlocksItsFeatureAndAShortCodeCannotBeSent() throws Exception {
		server.users.addVoucher("SUMMER2026", Feature.OSMA_MAP);
		View voucher = voucherDialog();
		((TextView) voucher.findViewById(R.id.voucherField)).setText("SUMMER");
		// With only a prefix of the registered code typed, the check button is gone, so a short
		// code cannot be submitted.
		assertEquals(View.GONE, voucher.findViewById(R.id.voucherCheckButton).getVisibility());

		((TextView) voucher.findViewById(R.id.voucherField)).setText("SUMMER2026");
		// The wait reads the app's cached user data, so the unlocked feature must reach it from
		// the server's answer.
		voucher.findViewById(R.id.voucherCheckButton).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AndroidZalneroAPIHelper.getUserData().features.contains(Feature.OSMA_MAP);
			}
		});
	}

	@Test
	public void turningTheWebMapOnGrantsItOnTheServer() throws Exception {
		((CompoundButton) settings().findViewById(R.id.popup_settings_webmap_switch)).setChecked(true);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scans the server's stored grants for the signed-in user and looks for the
				// web-view grant, matched by name, with isAllowed set.
				for (UserDelegatedGrant grant : server.users.getUserData(anna).userDelegatedGrants) {
					if (grant.grantName.equals(UserDelegatedGrant.PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB.grantName) && grant.isAllowed) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void invitingFriendsSharesThePictureAndTheUsersLink() throws Exception {
		// a messenger that takes pictures is installed
		ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
		// Registers a component in the shadow package manager that accepts ACTION_SEND of any
		// image type, so the picture share has a target.
		shadowOf(app.get().getPackageManager()).addActivityIfNotPresent(messenger);
		IntentFilter pictures = new IntentFilter(Intent.ACTION_SEND);
		pictures.addCategory(Intent.CATEGORY_DEFAULT);
		pictures.addDataType("image/*");
		shadowOf(app.get().getPackageManager()).addIntentFilterForActivity(messenger, pictures);
		// The invitation needs the user data loaded, so the test waits for it before tapping.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AndroidZalneroAPIHelper.getUserData() != null;
			}
		});
		app.get().findViewById(R.id.menu_list_extend_range_button).performClick();
		AppHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the invitation is made off the main thread
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app.get()).peekNextStartedActivity() != null;
			}
		});
		// The started activity is a chooser, and the share intent itself sits in its EXTRA_INTENT
		// extra, where Intent.createChooser places it.
		Intent share = shadowOf(app.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
		// The shared text must end with a space followed by the signed-in user's invite link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://mapshare.example/invite/anna"));
	}

	@Test
	public void anInviteLinkAcceptsTheInvitation() throws Exception {
		server.users.addUser("ben@example.com", "secret2", "Ben", null);
		// A VIEW intent with the second user's invite link; the wait checks that the server
		// recorded that user as the signed-in user's inviter.
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/invite/ben")));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "ben".equals(server.users.getInviter(anna));
			}
		});
	}

	@Test
	public void aStappLinkOpensThatStapp() throws Exception {
		WorldAnnotation stapp = new WorldAnnotation();
		stapp.annotationBody = "Shared with you";
		stapp.localCreationDate = new Date();
		stapp.position = new ExtendedLocation(new Point(8.5420, 47.3772, 20));
		final String guid = server.worldAnnotations.add(stapp, anna, new Date());
		// A stapp link delivered as a VIEW intent should open the fullscreen view on the stapp
		// with that guid.
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mapshare.example/stapp/" + guid)));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FullscreenWorldannotationWrapper.getFullscreeWA() != null
						&& guid.equals(FullscreenWorldannotationWrapper.getFullscreeWA().getCurrentWorldAnnotation().guid);
			}
		});
		// Opening the link must leave the stapp stored on the server.
		assertNotNull(server.worldAnnotations.get(guid));
	}
}
