/*
 * Runs sign-in and registration against the server API on the application executor, then reports
 * the outcome on the main thread through mHandler. Sign-in looks up a user id from the email and
 * password, trades that id and the password for an OAuth2 access grant, and registers the grant as
 * the authenticated connection. Registration does the same with the id returned by account
 * creation. On success both dismiss the blocking dialog and the dialog given to the constructor,
 * and clear UserAuth's running flag and lock. On failure they reopen the sign-in or registration
 * dialog so the user can try again.
 */
package com.zalnero.android.views.userauth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.RegistrationException;
import com.zalnero.user.UserCreationResponse;
import com.zalnero.user.UserData;
import com.zalnero.user.UserResolvedLoginInformationResponse;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2Operations;

public class UserSigninCodeBehind
{
	/**
	 * Bound to the main looper, so runnables posted from the executor threads run where dialogs
	 * and toasts can be touched.
	 */
	protected static final Handler	mHandler	= new Handler(Looper.getMainLooper());
	/**
	 * The sign-in or registration dialog that the success paths dismiss; the blocking dialog is
	 * passed separately on each call.
	 */
	private DialogInterface			dialog;


	public UserSigninCodeBehind(DialogInterface dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Returns at once, because the network calls run on the executor. The email is used only to
	 * look up the user id, and the OAuth2 exchange then uses that id with the password.
	 */
	public void trySignin(final String email, final String password, final Dialog blockingDialog)
	{
		MainApplication.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					UserResolvedLoginInformationResponse userID = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getMyUserIdbyMail(email, password);
					OAuth2Operations oauthOperations = AndroidZalneroAPIHelper.getRevealOAuthOperations();
					// The resolved userId, not the email, is the OAuth2 username; the null third
					// argument passes no extra parameters.
					AccessGrant accessGrant = oauthOperations.exchangeCredentialsForAccess(userID.userId, password, null);
					AndroidZalneroAPIHelper.registerAuthenticatedConnection(accessGrant);
					// Runs as its own executor task, so the success UI posted below does not wait
					// for it. After a one-second pause, if the stored user data has no
					// userDelegatedGrants, it sets the public web-view flag to true and reloads
					// the stored profile. Any failure here is only printed and does not undo the
					// sign-in.
					MainApplication.getExecutor().execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(1000);
								if (AndroidZalneroAPIHelper.getUserData().userDelegatedGrants == null)
								{
									AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().setPUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB(true);
									AndroidZalneroAPIHelper.getAndStoreUserProfile();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}
					});
					// Posted right after the follow-up task is queued, so the success toast can
					// show before that task has finished.
					mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							dialog.dismiss();
							UserAuth.setSigninOrRegisterRunning(false);
							UserAuth.locked = false;
							blockingDialog.dismiss();
							Toast toast = Toast.makeText(MainApplication.getAppContext(), R.string.signinsuccessful, Toast.LENGTH_LONG);
							toast.show();
						}
					});

				}
				catch (Exception e)
				{
					// Any failure in the lookup, the exchange or the registration ends here. The
					// entered email and password are saved in UserAuth before the sign-in dialog
					// is reopened.
					blockingDialog.dismiss();
					mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							Toast toast = Toast.makeText(MainApplication.getAppContext(), e.getMessage(), Toast.LENGTH_LONG);
							toast.show();
							UserAuth.setSigninOrRegisterRunning(false);
							UserAuth.alreadyEnteredUserEmail = email;
							UserAuth.alreadyEnteredPassword = password;
							UserSignin.popupUserSigninDialog();
						}
					});
				}
			}
		});
	}

	/**
	 * Creates the account, then exchanges the returned userId and the password for an access
	 * grant. Three exception types and any runtime exception are caught. Each of them dismisses the blocking dialog,
	 * shows a toast and reopens the registration dialog.
	 */
	public void tryRegistration(final String userId, final String password, final String nickname, final Dialog blockingDialog)
	{
		MainApplication.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The userId parameter goes only to account creation; the id used for the
					// token exchange is taken from the response.
					UserCreationResponse response = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().createUserData(userId, password, nickname, null);

					OAuth2Operations oauthOperations = AndroidZalneroAPIHelper.getRevealOAuthOperations();
					AccessGrant accessGrant = oauthOperations.exchangeCredentialsForAccess(response.userId, password, null);
					// Register at ZalneroServer API
					AndroidZalneroAPIHelper.registerAuthenticatedConnection(accessGrant);
					// Read after the connection is registered, because its value decides whether
					// acceptance is scheduled below.
					final String invitation = AndroidZalneroAPIHelper.getacceptedInvitation();
					// A null or empty invitation skips acceptance. Otherwise acceptance runs 30
					// seconds later on the scheduler. UserAuth.locked is cleared there too whether
					// or not acceptance succeeds.
					if ((invitation != null) && !invitation.equals(""))
					{
						MainApplication.scheduler.schedule(new Runnable()
						{
							public void run()
							{
								// Runs on the scheduler thread, so the success toast is posted to
								// the main thread; a failed acceptance shows nothing.
								boolean invitesuccess = AndroidZalneroAPIHelper.acceptInvitation(invitation);
								UserAuth.locked = false;
								if (invitesuccess)
								{
									mHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(MainApplication.getAppContext(), R.string.invite_success, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}, 30, TimeUnit.SECONDS);

					}

					// The success UI runs 300 ms later on the main thread, releases the chooser's
					// lock and ends by requesting a profile picture.
					mHandler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							blockingDialog.dismiss();
							dialog.dismiss();
							UserAuth.setSigninOrRegisterRunning(false);
							UserAuth.locked = false;
							Toast toast = Toast.makeText(MainApplication.getAppContext(), R.string.registration_successful, Toast.LENGTH_LONG);
							toast.show();
							PictureUploadRequestor.acquirePicture(PictureUploadRequestor.EPictureRequestor.ProfilePictureUploadRequestor);

						}
					}, 300);

				}
				catch (RegistrationException e)
				{
					blockingDialog.dismiss();
					mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							// Shows the reason message carried by the exception rather than the
							// exception's own message.
							final String toastMessage = e.getReason().message;
							Toast toast = Toast.makeText(MainApplication.getAppContext(), toastMessage, Toast.LENGTH_LONG);
							toast.show();
							UserAuth.setSigninOrRegisterRunning(false);
							UserRegister.popupUserRegisterDialog();
						}
					});
				}
				catch (ConnectException e)
				{
					blockingDialog.dismiss();
					mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							// A failed connection shows the fixed connection_error string instead
							// of any exception text.
							Toast toast = Toast.makeText(MainApplication.getAppContext(), R.string.connection_error, Toast.LENGTH_LONG);
							toast.show();
							UserAuth.setSigninOrRegisterRunning(false);
							UserRegister.popupUserRegisterDialog();
						}
					});
				}
				catch (UserData.InvalidUserCreationDataException | RuntimeException e)
				{
					blockingDialog.dismiss();
					mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							Toast toast = Toast.makeText(MainApplication.getAppContext(), e.getMessage(), Toast.LENGTH_LONG);
							toast.show();
							UserAuth.setSigninOrRegisterRunning(false);
							UserRegister.popupUserRegisterDialog();
						}
					});
				}

			}
		});
	}
}
