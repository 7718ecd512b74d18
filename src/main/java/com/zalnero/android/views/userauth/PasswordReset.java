/*
 * Shows a cancelable dialog that asks for an email address and requests a password-reset mail for
 * it. The field is filled from UserAuth's remembered email or else the first known address, and
 * gets only a hint if neither exists. The reset button sends the request on the app executor
 * behind a blocking dialog and reports the result with a toast posted to the main thread through
 * the shared handler. The dialog itself closes and the UserAuth flags are cleared at once. The
 * header's back button returns to the UserAuth popup instead.
 */
package com.zalnero.android.views.userauth;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.android.views.utils.ViewHelpers;

public class PasswordReset {

	/**
	 * Bound to the main looper so results from the executor thread can show toasts on the UI
	 * thread.
	 */
	static final Handler mHandler = new Handler(Looper.getMainLooper());

	protected static void popupResetPasswordDialog() {

		final AuthDialog dialog = new AuthDialog(
				MainApplication.getCurrentActivityAppContext(),
				R.style.UserDialogStyle);

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.popup_userpasswordreset);

		TextView header = (TextView) dialog
				.findViewById(R.id.header_userauth_textview);
		header.setText(MainApplication.getAppContext().getString(
				R.string.reset_password));

		final EditText userEmail;

		userEmail = (EditText) dialog.findViewById(R.id.ResetEmailField);

		// An email entered earlier wins; an empty string means none was entered, and then the
		// first address from UserAuth is tried.
		if (UserAuth.alreadyEnteredUserEmail.equals("")) {
			String userEmailSuggestion = UserAuth.getFirstEmailAddress();

			if (userEmailSuggestion.equals("")) {
				userEmail.setHint(R.string.your_email);
			} else {
				// if value was passed then we can't set only a hint
				// that would be hidden with the passed value
				userEmail.setText(userEmailSuggestion);
			}
		} else {
			userEmail.setText(UserAuth.alreadyEnteredUserEmail);
		}

		userEmail.setCompoundDrawables(UserAuth.getUserIdDrawable(), null, null,
				null);

		final Button logonButton = (Button) dialog
				.findViewById(R.id.popup_userpassword_reset_button);

		logonButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the popup dialog will only be closed in case the email
				// is set
				// populate the text value before checking
				boolean wantToCloseDialog = false;

				// An empty field is caught here and the user is asked to enter an address.
				if (userEmail.getText().toString().equals("")) {
					Toast toast = Toast
							.makeText(MainApplication.getAppContext(),
									R.string.userregister_entermail,
									Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// send the email!

					final Dialog blockingDialog = BlockingDialog
							.showBlockingDialog(1);

					// Trimmed before sending and kept in a final local so the background Runnable
					// can capture it.
					final String userEmailTemp = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(userEmail
							.getText().toString());

					MainApplication.getExecutor().execute(new Runnable() {
						public void run() {

							try {

								final boolean emailsend = AndroidZalneroAPIHelper
										.getRevealAPI().getUserAPI()
										.getVerificationMailToResetPassword(userEmailTemp);

								// Dismissed from the worker thread as soon as the server call
								// returns; the catch block does the same when the call throws.
								blockingDialog.dismiss();

								mHandler.post(new Runnable() {
									public void run() {
										if (emailsend == true) {
											Toast toast = Toast
													.makeText(
															MainApplication
																	.getAppContext(),
															R.string.forgot_password_send_email_success,
															Toast.LENGTH_LONG);
											toast.show();
										} else {
											Toast toast = Toast
													.makeText(
															MainApplication
																	.getAppContext(),
															R.string.forgot_password_send_email_error,
															Toast.LENGTH_LONG);
											toast.show();

										}
									}});

							} catch (Exception e1) {
								if (blockingDialog!=null)
									blockingDialog.dismiss();
								e1.printStackTrace();
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(MainApplication.getAppContext(),
												R.string.forgot_password_send_email_error,
												Toast.LENGTH_LONG).show();
									}});
							}
						}

					});
					// Set as soon as the request is queued, so the dialog closes before the server
					// answers and the toast reports the outcome later.
					wantToCloseDialog = true;
				}

				if (wantToCloseDialog == true) {
					UserAuth.setSigninOrRegisterRunning(false);
					UserAuth.locked = false;
					dialog.dismiss();
				}
			}
		});

		ImageButton header_left_button = (ImageButton) dialog
				.findViewById(R.id.header_left_button);
		header_left_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A non-empty field is stored in UserAuth.alreadyUserNickname before going back to
				// the auth popup.
				if (userEmail.getText().toString().equals("") == false) {
					UserAuth.alreadyUserNickname = userEmail.getText()
							.toString();
				}

				UserAuth.setSigninOrRegisterRunning(false);
				UserAuth.popupUserAuth();
				dialog.dismiss();
				UserAuth.locked = false;
			}

		});

		dialog.show();
	}
}
