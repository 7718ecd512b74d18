/*
 * Drives sign-in, registration, logout, password reset and token refresh through the app's own
 * dialogs against the stub server. Each test starts from an emptied server and a freshly launched
 * app; the helpers open the sign-in chooser, fill and click dialog fields, and wait for toasts or
 * state. Steps rely on dialog order: each click opens the next dialog, which is then found by a
 * view that it holds.
 */
package com.zalnero.android;

import static com.zalnero.android.AppHost.click;
import static com.zalnero.android.AppHost.string;
import static com.zalnero.android.AppHost.type;
import static com.zalnero.android.AppHost.waitFor;
import static com.zalnero.android.AppHost.waitForDialogWith;
import static com.zalnero.android.AppHost.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.Menu;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class UserAccountsTest {

	private StubServer server;
	private ActivityController<ZalneroMainActivity> app;

	/**
	 * Requires both the registered flag and loaded user data, so a wait does not end between the
	 * two.
	 */
	private static final Callable<Boolean> SIGNED_IN = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return AndroidZalneroAPIHelper.isRegisteredUser() && AndroidZalneroAPIHelper.getUserData() != null;
		}
	};

	@Before
	public void startApp() throws Exception {
		// Getting the server also resets the app's process-wide state, so no user or data carries
		// over from the test before.
		server = AppHost.server();
		app = AppHost.startApp();
	}

	/** opens the sign-in chooser as the app does when a job needs a signed-in user */
	private Dialog openChooser() throws Exception {
		// Delivers the REGISTER extra to the running activity, which must answer with the chooser.
		app.newIntent(new Intent(app.get(), ZalneroMainActivity.class).putExtra(ZalneroMainActivity.REGISTER, "1"));
		return waitForDialogWith(R.id.popup_userauth_signin_button);
	}

	/** chooses the profile in the menu, as a signed-out user: the sign-in chooser must open */
	private void chooseTheProfileAndSeeTheChooser() throws Exception {
		// Passes only if the chooser opens, so it also proves no user is signed in.
		app.get().findViewById(R.id.menu_list_profile_button).performClick();
		waitForDialogWith(R.id.popup_userauth_signin_button);
	}

	/**
	 * Returns the sign-in dialog so a caller can tell it apart from one shown later.
	 */
	private Dialog signInDialog(String email, String password) throws Exception {
		click(openChooser(), R.id.popup_userauth_signin_button);
		Dialog signin = waitForDialogWith(R.id.LoginEmailField);
		type(signin, R.id.LoginEmailField, email);
		type(signin, R.id.LoginPasswordField, password);
		click(signin, R.id.popup_usersignin_logon_button);
		return signin;
	}

	@Test
	public void signInLoadsTheUsersDataAndAddsTheAccount() throws Exception {
		String userId = server.users.addUser("anna@example.com", "secret1", "Anna Lee", null);
		signInDialog("anna@example.com", "secret1");
		waitForToast(string(R.string.signinsuccessful));
		waitFor(SIGNED_IN);
		assertEquals(userId, AndroidZalneroAPIHelper.getUserData().id);
		// The unique nickname expected is the display name lower-cased with a dot for the space.
		assertEquals("anna.lee", AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName);
		// Exactly one account of the app's type is stored on the device.
		assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AndroidZalneroAPIHelper.accountType).length);
		// The stub server records whether a password ever appeared in a request URL.
		assertFalse(server.passwordSentInUrl);
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheDialogComesBack() throws Exception {
		server.users.addUser("anna@example.com", "secret1", "Anna Lee", null);
		Dialog first = signInDialog("anna@example.com", "wrong-password");
		waitForToast("Password or user did not exist");
		assertFalse(AndroidZalneroAPIHelper.isRegisteredUser());
		Dialog again = waitForDialogWith(R.id.LoginEmailField);
		// A refused sign-in opens a new dialog instance rather than reusing the first.
		assertTrue(again != first);
	}

	@Test
	public void registeringSignsInTheNewUserWhoIsAskedToSignInAgainAfterLoggingOut() throws Exception {
		click(openChooser(), R.id.popup_userauth_signin_button);
		click(waitForDialogWith(R.id.popup_usersignin_ihavenouser_textview), R.id.popup_usersignin_ihavenouser_textview);
		click(waitForDialogWith(R.id.popup_userauth_signin_button), R.id.popup_userauth_registration_button);
		Dialog register = waitForDialogWith(R.id.popup_userregistration_email_edittext);
		type(register, R.id.popup_userregistration_email_edittext, "ben@example.com");
		type(register, R.id.popup_userregistration_nickname_edittext, "Ben Ott");
		type(register, R.id.popup_userregistration_password_edittext, "secret2");
		click(register, R.id.termsCheckbox);
		// Ticking the terms box must leave the create button visible.
		assertEquals(View.VISIBLE, register.findViewById(R.id.popup_userregister_createuser_button).getVisibility());
		click(register, R.id.popup_userregister_createuser_button);
		waitForToast(string(R.string.registration_successful));
		waitFor(SIGNED_IN);
		assertEquals("ben.ott", AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName);
		// The new user exists on the server too, not only in the app.
		assertTrue(server.users.getUserData(AndroidZalneroAPIHelper.getUserData().id) != null);
		logOut();
		// After logout, choosing the profile must open the chooser again.
		chooseTheProfileAndSeeTheChooser();
	}

	@Test
	public void registrationRefusesAnEmptyNicknameAnInvalidMailAndATakenMail() throws Exception {
		server.users.addUser("ben@example.com", "secret2", "Ben", null);
		click(openChooser(), R.id.popup_userauth_registration_button);
		// Each entry is e-mail, nickname and the toast expected: an empty nickname, a malformed
		// address, and an address already registered.
		for (String[] entry : Arrays.asList(new String[] { "carl@example.com", "", string(R.string.userregister_enternickname) },
				new String[] { "not-a-mail", "Carl", "invalid email" },
				new String[] { "ben@example.com", "Carl", "e-mail address or nickname already taken" })) {
			Dialog register = waitForDialogWith(R.id.popup_userregistration_email_edittext);
			type(register, R.id.popup_userregistration_email_edittext, entry[0]);
			type(register, R.id.popup_userregistration_nickname_edittext, entry[1]);
			type(register, R.id.popup_userregistration_password_edittext, "secret3");
			// Ticks the terms box only when unticked, since clicking a ticked box would untick it.
			if (!((CheckBox) register.findViewById(R.id.termsCheckbox)).isChecked()) {
				click(register, R.id.termsCheckbox);
			}
			click(register, R.id.popup_userregister_createuser_button);
			waitForToast(entry[2]);
			assertFalse(AndroidZalneroAPIHelper.isRegisteredUser());
		}
	}

	@Test
	public void aChooserCancelledByATouchBesideItOpensAgainWhenAJobNeedsTheUser() throws Exception {
		// Cancelling stands for a touch outside the dialog.
		openChooser().cancel();
		AppHost.idle();
		chooseTheProfileAndSeeTheChooser();
	}

	@Test
	public void theMailAndNicknameTypedAreKeptWhenGoingBackToTheChooser() throws Exception {
		click(openChooser(), R.id.popup_userauth_signin_button);
		Dialog signin = waitForDialogWith(R.id.LoginEmailField);
		type(signin, R.id.LoginEmailField, "ben@example.com");
		click(signin, R.id.popup_usersignin_ihavenouser_textview);
		click(waitForDialogWith(R.id.popup_userauth_signin_button), R.id.popup_userauth_registration_button);
		Dialog register = waitForDialogWith(R.id.popup_userregistration_email_edittext);
		assertEquals("ben@example.com", ((TextView) register.findViewById(R.id.popup_userregistration_email_edittext)).getText().toString());
		type(register, R.id.popup_userregistration_nickname_edittext, "Ben Ott");
		// The header's left button goes back to the chooser.
		click(register, R.id.header_left_button);
		click(waitForDialogWith(R.id.popup_userauth_signin_button), R.id.popup_userauth_registration_button);
		register = waitForDialogWith(R.id.popup_userregistration_email_edittext);
		// The nickname typed before going back is shown again in the reopened form.
		assertEquals("Ben Ott", ((TextView) register.findViewById(R.id.popup_userregistration_nickname_edittext)).getText().toString());
	}

	@Test
	public void passwordResetAsksTheServerForTheMailAndTheChooserOpensAgain() throws Exception {
		server.users.addUser("anna@example.com", "secret1", "Anna Lee", null);
		click(openChooser(), R.id.forgot_password);
		Dialog reset = waitForDialogWith(R.id.ResetEmailField);
		// an empty field: the user is asked for the mail, and nothing goes to the server
		type(reset, R.id.ResetEmailField, "");
		click(reset, R.id.popup_userpassword_reset_button);
		waitForToast(string(R.string.userregister_entermail));
		assertTrue(server.users.getPasswordResetRequests().isEmpty());
		type(reset, R.id.ResetEmailField, "anna@example.com");
		click(reset, R.id.popup_userpassword_reset_button);
		waitForToast(string(R.string.forgot_password_send_email_success));
		// Exactly one request, for the typed address.
		assertEquals(Arrays.asList("anna@example.com"), server.users.getPasswordResetRequests());
		chooseTheProfileAndSeeTheChooser();
	}

	private void logOut() throws Exception {
		Menu.openSettingsDialog();
		AppHost.idle();
		// The settings dialog is a fragment found by its tag; its view holds the logout button.
		app.get().getSupportFragmentManager().findFragmentByTag("settingsDialog_fragment").getView()
				.findViewById(R.id.popup_settings_logout_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !AndroidZalneroAPIHelper.isRegisteredUser();
			}
		});
	}

	@Test
	public void logoutFromTheSettingsForgetsTheUser() throws Exception {
		AppHost.signIn("anna@example.com", "secret1", "Anna Lee");
		logOut();
		// Logout clears the access token and removes the device account.
		assertNull(AndroidZalneroAPIHelper.getCurrentAccessToken());
		assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AndroidZalneroAPIHelper.accountType).length);
	}

	@Test
	public void anExpiredTokenIsRefreshedOnceAndARefusedRefreshLogsOut() throws Exception {
		// Tokens live one second, so the 1100 ms sleep below leaves the token expired.
		server.setTokenLifetimeSeconds(1);
		String userId = AppHost.signIn("anna@example.com", "secret1", "Anna Lee");
		Thread.sleep(1100);
		assertEquals("anna.lee", AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getMyUserProfile().userNickName.uniqueNickName);
		// Two tokens for Anna: the one from sign-in and the one from a single refresh.
		assertEquals(2, server.tokensIssuedFor(userId));

		AppHost.signIn("ben@example.com", "secret2", "Ben");
		// Emptying the server forgets Ben and his tokens, so the refresh after the next expiry is
		// refused.
		server.reset();
		Thread.sleep(1100);
		// The failing call may throw; only the logged-out state afterwards is checked.
		try {
			AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getMyUserProfile();
		} catch (RuntimeException expected) {
		}
		// A refused refresh leaves no registered user.
		assertFalse(AndroidZalneroAPIHelper.isRegisteredUser());
	}
}
