/*
 * Drives the main activity under Robolectric through its start-up. A first start shows the terms
 * dialog, the side menu switches pager pages, a signed-out tap on the profile asks for sign-in,
 * and a restart with a changed settings version must not block. Each test begins with the stub
 * server and an activity started in start(), and calls AppHost.idle() after each click so queued
 * work runs before the pager or dialogs are checked.
 */
package com.zalnero.android.activity;

import static com.zalnero.android.AppHost.waitForDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class AppStartTest {

	/**
	 * Kept so the tests can read the pager's current page and find menu buttons.
	 */
	private ZalneroMainActivity app;

	@Before
	public void start() throws Exception {
		AppHost.server();
		app = AppHost.startApp().get();
	}

	/**
	 * Returns the first shown alert dialog that is still showing and has the given title, or null,
	 * so a dismissed dialog counts as gone.
	 */
	private static AlertDialog showing(int titleId) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null title into the text "null" instead of throwing, so
			// dialogs without a title are simply skipped.
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& AppHost.string(titleId).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void aFirstStartAsksForTheTermsAndThenShowsTheExplorePage() throws Exception {
		AlertDialog terms = showing(R.string.accept_terms_title);
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's handlers finish before the accepted flag and the dialog are checked.
		AppHost.idle();
		assertTrue(((MainApplication) MainApplication.getAppContext()).getAcceptedTerms());
		assertTrue(showing(R.string.accept_terms_title) == null);
		assertEquals(0, app.getmViewPager().getCurrentItem());
	}

	@Test
	public void theMenuMovesASignedInUserToEachPage() throws Exception {
		AppHost.signIn("anna@example.com", "secret1", "Anna");
		int[] buttons = { R.id.menu_list_map_button, R.id.menu_list_profile_button, R.id.menu_list_explore_button };
		// Paired by index with buttons: map goes to page 2, profile to 1 and explore to 0; ending
		// on explore also proves the pager can move backwards.
		int[] pages = { 2, 1, 0 };
		for (int i = 0; i < buttons.length; i++) {
			app.findViewById(buttons[i]).performClick();
			AppHost.idle();
			assertEquals(pages[i], app.getmViewPager().getCurrentItem());
		}
	}

	@Test
	public void aSignedOutUserChoosingTheProfileIsAskedToSignIn() throws Exception {
		app.findViewById(R.id.menu_list_profile_button).performClick();
		AppHost.idle();
		// The pager stays on page 0 because the profile needs a signed-in user; the sign-in dialog
		// is expected instead.
		assertEquals(0, app.getmViewPager().getCurrentItem());
		waitForDialogWith(R.id.popup_userauth_signin_button);
	}

	@Test
	public void anUpdateForASignedInUserWhoseDataIsNotLoadedYetStartsWithoutWaitingForIt() throws Exception {
		AppHost.signIn("anna@example.com", "secret1", "Anna");
		SharedPreferences settings = app.getSharedPreferences(MainApplication.SHARED_PREFS, 0);
		// Leaves the user signed in but without stored user data and with settings version 5;
		// commit writes synchronously, so onCreate reads these values.
		settings.edit().remove("userDataJson").putInt("settingsVersion", 5).commit();
		// 20,000,000,000 ns is 20 s, the whole 40 × 500 ms limit, so finishing below it shows the
		// start did not sit out the full wait.
		long started = System.nanoTime();
		((MainApplication) MainApplication.getAppContext()).onCreate();
		// the move to the account manager waits up to 40 x 500 ms for the user's data
		assertTrue(System.nanoTime() - started < 20000000000L);
	}
}
