/*
 * Answers the Android account manager for the app's account. Adding an account returns an intent
 * that opens the main activity with the request's response attached. Asking for a token returns
 * the current access token while a user is registered, and a bad-authentication error otherwise.
 * The other requests throw, return null or report no features.
 */
package com.zalnero.android.syncandaccount;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;

/**
 * The authenticator of the app account (type com.zalnero.android). Adding an account opens the app,
 * where the user signs in; the account's token is the signed-in user's access token.
 */
public class ZalneroAuthenticatorWrapper extends AbstractAccountAuthenticator {

	/**
	 * Used only to build the intent that addAccount returns.
	 */
	private final Context context;

	public ZalneroAuthenticatorWrapper(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		// The response travels in the intent so that the activity it opens can report the result
		// back to the account manager.
		Intent intent = new Intent(context, ZalneroMainActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		// Returning KEY_INTENT instead of an account name tells the account manager to start this
		// activity.
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// The token is read from the helper on each call rather than kept here, so it follows
		// whoever is signed in at that moment.
		if (AndroidZalneroAPIHelper.isRegisteredUser()) {
			result.putString(AccountManager.KEY_AUTHTOKEN, AndroidZalneroAPIHelper.getCurrentAccessToken());
		} else {
			// Without a registered user, the bundle carries an error code and message in place of
			// KEY_AUTHTOKEN.
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "not signed in");
		}
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The token type is shown to the user as its own label.
		return authTokenType;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Whatever features are asked for, the answer is false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
