/*
 * Builds the registration dialog opened from the chooser, and refuses to open while a sign-in or
 * registration is marked running. Each field is prefilled from a value saved by an earlier back
 * press, else from the device account suggestion, else it shows a hint. The create button is shown
 * only while the terms box is checked. Pressing it validates all fields, marks a registration as
 * running, shows a blocking spinner, and hands the trimmed values to UserSigninCodeBehind before
 * closing. The header back button saves the typed values and returns to the chooser.
 */
package com.zalnero.android.views.userauth;

import android.app.Dialog;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.android.views.utils.ViewHelpers;

public class UserRegister {
	
	protected static void popupUserRegisterDialog(){		
		// When the flag is set, nothing is shown and the call returns silently.
		if (!UserAuth.isSigninOrRegisterRunning()) {
			final AuthDialog dialog = new AuthDialog(MainApplication.getCurrentActivityAppContext(), R.style.UserDialogStyle);
			dialog.setCancelable(true);

			dialog.setContentView(R.layout.popup_userregistration);
			
			//Set header string
			TextView header = (TextView)dialog.findViewById(R.id.header_userauth_textview);
			header.setText(MainApplication.getAppContext().getString(R.string.create_a_new_user));
			
			//get email
			final EditText userEmail = (EditText) dialog.findViewById(R.id.popup_userregistration_email_edittext);
			userEmail.setCompoundDrawables(UserAuth.getUserIdDrawable(), null, null, null);
			// A saved email wins over the account suggestion. With neither, the field stays empty
			// and shows a hint.
			if (UserAuth.alreadyEnteredUserEmail.equals("")){
				String userEmailSuggestion = UserAuth.getFirstEmailAddress();
				if (userEmailSuggestion.equals("")){
					userEmail.setHint(R.string.your_email);
				}else
					userEmail.setText(userEmailSuggestion);
			}
			else {
				userEmail.setText(UserAuth.alreadyEnteredUserEmail);
			}
			
			//Get Username
			final EditText userNickname = (EditText) dialog.findViewById(R.id.popup_userregistration_nickname_edittext);
			userNickname.setCompoundDrawables(UserAuth.getUserNicknameDrawable(), null, null, null);
			// The nickname kept from an earlier back press comes first. Otherwise empty when the device account
			// gives no name longer than three characters. In that case the hint is shown.
			String suggestedUserNickName = UserAuth.alreadyUserNickname.equals("") ? UserAuth.getUserNameFromFirstEmailAddress() : UserAuth.alreadyUserNickname;
			if (suggestedUserNickName.equals("")){
				userNickname.setHint(R.string.new_user);
			}
			else userNickname.setText(suggestedUserNickName);
			
			//get Password Edittext
			final EditText userPassword = (EditText) dialog.findViewById(R.id.popup_userregistration_password_edittext);
			userPassword.setCompoundDrawables(UserAuth.getPasswordDrawable(), null, null, null);
			
			// The password is only ever prefilled from a value saved by a back press, never
			// suggested.
			if (UserAuth.alreadyEnteredPassword.equals("")){
				userPassword.setHint(R.string.usersignin_password);
			}
			else userPassword.setText(UserAuth.alreadyEnteredPassword);
			
			final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.termsCheckbox);
			
			TextView terms = (TextView) dialog.findViewById(R.id.termsTextView);
			
			Resources res = MainApplication.getAppContext().getResources();
			// Builds HTML with two links, to the terms page and the privacy page, whose targets
			// come from string resources. Html.fromHtml turns them into spans, and
			// LinkMovementMethod makes them clickable.
			String termstext = res.getString(R.string.agree)
					+" <a href='"+
					res.getString(R.string.terms_link) +
					"'>"+
					res.getString(R.string.terms)+
					"</a>"+
					" "+
					res.getString(R.string.and)+
					" "+
					" <a href='"+
					res.getString(R.string.privacy_link) +
					"'>"+
					res.getString(R.string.privacy)+
					"</a>";
			
			terms.setText(Html.fromHtml(termstext));
			terms.setLines(4);
			terms.setMovementMethod(LinkMovementMethod.getInstance());
			
			final Button createUserButton = (Button) dialog.findViewById(R.id.popup_userregister_createuser_button);
			
			
			// Each click toggles the create button. Its visibility before the first click comes
			// from the layout.
			checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(checkbox.isChecked()){
						createUserButton.setVisibility(View.VISIBLE);
					}
					else
						createUserButton.setVisibility(View.INVISIBLE);
						
				}
			});
			
			createUserButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final UserSigninCodeBehind codebehind = new UserSigninCodeBehind(dialog);
					// Starts true and is cleared by any failed check. All the checks run, so one
					// click can raise several toasts.
					boolean wantToCloseDialog = true;
					
					if (userNickname.getText().toString().equals("")) {
						Toast toast = Toast	.makeText(MainApplication.getAppContext(), R.string.userregister_enternickname,Toast.LENGTH_LONG);
						toast.show();
						wantToCloseDialog = false;
					}
					
					String nickname = userNickname.getText().toString();
					// Only the first forbidden character found in this list order is reported,
					// because the loop breaks after one hit. For example, "bob&co!" gives a toast
					// for "&".
					for (String character : new String[] { "@", "/", "\\", "|", "&", ")", "(", "=", "$", "+", "\"", "'","^", "%", "*", "#", "!", "§", "{", "}", "´", "`", "<", ">", ",", ";", "°" }) {
						if (nickname.contains(character)) {
							wantToCloseDialog = false;
							Toast toast = Toast	.makeText(MainApplication.getAppContext(), String.format(MainApplication.getAppContext().getString(R.string.userregister_character_not_allowed),character),Toast.LENGTH_LONG);
							toast.show();
							break;
						}
					}
					
					if (userEmail.getText().toString().equals("")) {
						Toast toast = Toast	.makeText(MainApplication.getAppContext(), R.string.userregister_entermail,Toast.LENGTH_LONG);
						toast.show();
						wantToCloseDialog = false;
					}
					
					if (userPassword.getText().toString().equals("")) {
						Toast toast = Toast	.makeText(MainApplication.getAppContext(), R.string.userregister_enterpassword,Toast.LENGTH_LONG);
						toast.show();
						wantToCloseDialog = false;
					}

					if (wantToCloseDialog) {
						// Set before the request starts, so popupUserRegisterDialog will not open
						// a second registration dialog meanwhile.
						UserAuth.setSigninOrRegisterRunning(true);
						
						// The values are trimmed only here, after validation, so the checks above
						// see the text as typed.
						final String userNickNameTemp = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(userNickname.getText().toString());
						final String userEmailTemp = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(userEmail.getText().toString());
						final String userPasswordTemp = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(userPassword.getText().toString());

						Dialog blockingDialog = BlockingDialog.showBlockingDialog(1); // start the loading spinner while the user is getting registered

						codebehind.tryRegistration(userEmailTemp, userPasswordTemp, userNickNameTemp, blockingDialog); 

						// The dialog closes once the request is handed off. This handler leaves
						// both locked and the running flag set.
						dialog.dismiss();
					}
				}
			});
			
			ImageButton header_left_button = (ImageButton) dialog.findViewById(R.id.header_left_button);
			header_left_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// remember entered email / nickname / password to prevent loss of entered information	
					if (!userEmail.getText().toString().equals("")){
						// An empty field does not overwrite a value saved earlier, so a field the
						// user cleared can come back prefilled.
						UserAuth.alreadyEnteredUserEmail = userEmail.getText().toString();
					}				
					if (!userNickname.getText().toString().equals("")){
						UserAuth.alreadyUserNickname = userNickname.getText().toString();
					}					
					if (!userPassword.getText().toString().equals("")){
						UserAuth.alreadyEnteredPassword = userPassword.getText().toString();
					}
					// The running flag is cleared and the chooser is queued before locked is
					// released. Because popupUserAuth posts its work, the chooser is built after
					// this handler returns, when locked is already false.
					UserAuth.setSigninOrRegisterRunning(false);
					UserAuth.popupUserAuth();
					dialog.dismiss();
					UserAuth.locked=false;
				}
			});
			
			dialog.show();
		}
	}
	
	
}
