/*
 * Builds the sign-in dialog opened from the chooser. Unlike registration, it does not check the
 * running flag before opening. The email is prefilled from a saved value or the device suggestion;
 * the password is prefilled only from a saved value. Submitting with a non-empty password shows a
 * blocking spinner, passes the trimmed email and password to UserSigninCodeBehind, clears the
 * running flag and closes. The back button and the no-account link save the typed values and
 * return to the chooser, and the forgot-password link switches to the reset dialog.
 */
package com.zalnero.android.views.userauth;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.android.views.utils.ViewHelpers;

public class UserSignin {
	
	/***
	 * Popup the UserSignin dialog
	 */
	protected static void popupUserSigninDialog(){
		final AuthDialog dialog = new AuthDialog(MainApplication.getCurrentActivityAppContext(), R.style.UserDialogStyle);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.popup_usersignin);
        
        TextView header = (TextView)dialog.findViewById(R.id.header_userauth_textview);
        header.setText(MainApplication.getAppContext().getString(R.string.loginToZALNERO));
        
    	//get email
        final EditText userEmail = (EditText) dialog.findViewById(R.id.LoginEmailField);
        // Same order as in registration: the saved email, then the account suggestion, then a
        // hint.
        if (UserAuth.alreadyEnteredUserEmail.equals("")){
			String userEmailSuggestion =  UserAuth.getFirstEmailAddress();
			if (userEmailSuggestion.equals("")){
				userEmail.setHint(R.string.your_email);
			}else userEmail.setText(userEmailSuggestion);
		}
		else {
			userEmail.setText(UserAuth.alreadyEnteredUserEmail);
		}
 		userEmail.setCompoundDrawables(UserAuth.getUserIdDrawable(), null, null, null);
 		
 		//Forgot password
 		TextView forgot_password = (TextView) dialog.findViewById(R.id.forgot_password);
 		forgot_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Locked is neither set nor cleared here, so it keeps the value it had when the
				// chooser led here.
				PasswordReset.popupResetPasswordDialog();
				dialog.dismiss();
			}
		});
        
		//Get User Password
        final EditText userPassword = (EditText) dialog.findViewById(R.id.LoginPasswordField);
		// The input type changes only when a saved password is put into the field. Otherwise the
		// layout's input type stays.
		if (!UserAuth.alreadyEnteredPassword.equals("")){
			userPassword.setText(UserAuth.alreadyEnteredPassword);
			userPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		userPassword.setCompoundDrawables(UserAuth.getPasswordDrawable(), null, null, null);

		Button logonButton = (Button) dialog.findViewById(R.id.popup_usersignin_logon_button);
		logonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final UserSigninCodeBehind codebehind = new UserSigninCodeBehind(dialog);
                // Only the password is checked. An empty email is still trimmed and sent.
                boolean wantToCloseDialog = false;

                if (userPassword.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(MainApplication.getAppContext(), R.string.passwordmissing, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Dialog blockingDialog = BlockingDialog.showBlockingDialog(1); // start the loading spinner while the user is getting verified

                    final String userEmailTemp = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(userEmail.getText().toString());
                    final String userPasswordTemp = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(userPassword.getText().toString());

                    codebehind.trySignin(userEmailTemp, userPasswordTemp, blockingDialog);
                    wantToCloseDialog = true;
                }

                if (wantToCloseDialog) {
                    // The running flag is cleared here, not set, so a sign-in in progress does not
                    // stop the registration dialog from opening.
                    UserAuth.setSigninOrRegisterRunning(false);
                    // Locked stays true after this dismissal.
                    dialog.dismiss();
                }

            }
        });

        ImageButton header_left_button = (ImageButton) dialog.findViewById(R.id.header_left_button);
        header_left_button.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // remember entered email / password to prevent loss of entered information
                if (!userEmail.getText().toString().equals("")){
                    // Non-empty fields overwrite the saved values, and empty ones leave earlier
                    // saved values in place for both sign-in and registration to reuse.
                    UserAuth.alreadyEnteredUserEmail = userEmail.getText().toString();
                }
                if (!userPassword.getText().toString().equals("")){
                    UserAuth.alreadyEnteredPassword = userPassword.getText().toString();
                }
                // popupUserAuth only posts its work, so the chooser is built after locked is
                // cleared below.
                UserAuth.setSigninOrRegisterRunning(false);
                UserAuth.popupUserAuth();
                dialog.dismiss();
                UserAuth.locked=false;
            }
        });
        
        //User is not in the System
        TextView ihavenouser = (TextView) dialog.findViewById(R.id.popup_usersignin_ihavenouser_textview);
        // Behaves exactly like the header back button. It returns to the chooser, where
        // registration can be picked, rather than opening registration directly.
        ihavenouser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // remember entered email / password to prevent loss of entered information
                    if (!userEmail.getText().toString().equals("")){
                        UserAuth.alreadyEnteredUserEmail = userEmail.getText().toString();
                    }
                    if (!userPassword.getText().toString().equals("")){
                        UserAuth.alreadyEnteredPassword = userPassword.getText().toString();
                    }
                UserAuth.setSigninOrRegisterRunning(false);
                UserAuth.popupUserAuth();
                dialog.dismiss();
                UserAuth.locked=false;
			}
		});
        dialog.show();
	}

}
