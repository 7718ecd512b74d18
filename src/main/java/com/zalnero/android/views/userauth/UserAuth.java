/*
 * Shows a chooser dialog that leads to the sign-in, registration and password-reset dialogs. It
 * also holds the static state those dialogs share: the locked flag that keeps a second chooser
 * from opening, a running sign-in or registration flag, and the values typed before a back press.
 * The chooser is always built through a main-looper handler, so it can be requested from any
 * thread. The class also suggests an email and a nickname from the device accounts and builds the
 * tinted field icons that the sub-dialogs use.
 */
package com.zalnero.android.views.userauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UserAuth {
	/**
	 * Set when the chooser is shown. While it is true, popupUserAuth does nothing. A header back
	 * button, on the chooser or on a sub-dialog, clears it, and so does a sub-dialog that closes
	 * after signing in, registering or sending a password reset.
	 */
	public static boolean locked = false;

	/**
	 * UserRegister reads this before it opens and sets it when a registration starts. The back
	 * buttons and a sign-in submit clear it.
	 */
	private static boolean signinOrRegisterRunning = false;
	/**
	 * The sub-dialogs' back buttons store non-empty values here, and the sub-dialogs use them as
	 * prefills on their next opening. An empty string means nothing was saved.
	 */
	protected static String alreadyEnteredUserEmail = "";
	protected static String alreadyUserNickname = "";
	protected static String alreadyEnteredPassword = "";
	/**
	 * Bound to the main looper, so runnables posted here run on the UI thread, where the dialogs
	 * are created.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	
	
	protected static boolean isSigninOrRegisterRunning() {
		Log.d("UserAuth", "signinOrRegisterRunning:"+signinOrRegisterRunning);
		return signinOrRegisterRunning;
	}
	
	protected static void setSigninOrRegisterRunning(boolean state){
		signinOrRegisterRunning = state;
		Log.d("UserAuth", "signinOrRegisterRunning:"+signinOrRegisterRunning);
	}
	
    //Popup the Authorization Dialog with the NO Message
	public static void popupUserAuth(){
		// An empty message leaves the message view as the layout defines it.
		popupUserAuth("");
	}
	
	//Popup the Authorization Dialog with a user defined Message
	public static void popupUserAuth(final String message){	
		// Posting delays the check of locked until the current main-thread work is done. A
		// sub-dialog can therefore call this and clear locked afterwards, and the chooser still
		// opens.
		mHandler.post(new Runnable() { 
		    @Override 
		    public void run() {
				if (!locked) { 
					locked = true;
					final AuthDialog dialog = new AuthDialog(MainApplication.getCurrentActivityAppContext(), R.style.UserDialogStyle);
			        dialog.setCancelable(true);
			        // Cancelling the chooser, for example with the back key, releases the lock
			        // too.
			        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        	@Override
			        	public void onCancel(DialogInterface d) {
			        		locked = false;
			        	}
			        });
					dialog.setContentView(R.layout.popup_userauth);
					
			        //Popup Message
			        TextView messageText = (TextView) dialog.findViewById(R.id.popup_userauth_message_image);
			        // A null message throws here, inside the posted runnable.
			        if (! message.equals("")){
			        	messageText.setVisibility(TextView.VISIBLE);
			        	messageText.setText(message);
			        }
			        
			    	Button userSigninButton = (Button) dialog.findViewById(R.id.popup_userauth_signin_button);
					userSigninButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The chooser closes but locked stays true until the sub-dialog
							// clears it.
							UserSignin.popupUserSigninDialog();
							dialog.dismiss();
						}
					});
					
					//ForgotPassword 
					TextView forgot_password = (TextView) dialog.findViewById(R.id.forgot_password);
					forgot_password.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PasswordReset.popupResetPasswordDialog();
							dialog.dismiss();

						}
					});
			    	
			    	Button userRegistration = (Button) dialog.findViewById(R.id.popup_userauth_registration_button);
					userRegistration.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							UserRegister.popupUserRegisterDialog();
							dialog.dismiss();
						}
					});
					
					ImageButton header_left_button = (ImageButton) dialog.findViewById(R.id.header_left_button);
					// Closing the chooser from its header releases the lock, so the next
					// popupUserAuth call can show it again.
					header_left_button.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							locked=false;
							dialog.dismiss();
						}
					});
					
					dialog.show();
				}
				
		    } 
		});		
	}	
 	
	public static String getUserNameFromFirstEmailAddress(){
		String returnString = "";
		 try {
			StringTokenizer tokens = new StringTokenizer(getFirstEmailAddress(), "@_-.");
			returnString = tokens.nextToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 // Names of three characters or less are not useful as a suggestion
		if(returnString.length()<=3){
			returnString="";
		}
		
		return returnString; 
	}
	
	public static String getFirstEmailAddress() {

		Context        c   = MainApplication.getCurrentActivityAppContext();
	    AccountManager am  = AccountManager.get(c);
	    Account[]      acc = am.getAccounts();

	    String mail = "";
	    
	    List<String> potentialmails = new ArrayList<String>();
	    
	    for (Account a : acc){
	        if (acc.length > 1) {
		       if (a.name.contains("@")){
		    	   potentialmails.add(a.name);
		       }
	    	}
	        else {
	        	if (a.name.contains("@")){
	        		mail = a.name;
	     	   }
	        	else 	mail = "";
	        	break;
	            
	        }
	        	
	    }
	    
	    // With several candidates, prefer one that is not a Google address
	    for (String smail : potentialmails) {
			// With a single candidate the Google check is skipped, so that candidate is taken
			// whatever its domain.
			if (! (potentialmails.size()>1 && (smail.contains("gmail.com") || smail.contains("googlemail.com") ))){
				mail = smail;
				break;
			}
		}
	    if (mail.equals("") && !potentialmails.isEmpty()) {
	    	mail = potentialmails.get(0);
	    }
	    	    
	    return mail;
	}
	
	public static Drawable getUserNicknameDrawable(){
		// mutate gives this drawable its own state, so the color filter below does not tint other
		// uses of the same icon resource.
		Drawable person = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_person).mutate();
		// The bounds are set by hand because the callers use setCompoundDrawables, which draws
		// with the drawable's own bounds.
		person.setBounds(0, 0, person.getIntrinsicWidth(), person.getIntrinsicHeight());
		person.setColorFilter(Color.parseColor(MainApplication.getAppContext().getString(R.color.reveal_inputcontrols_icontint)), PorterDuff.Mode.MULTIPLY);
		return person;
	}
	
	/**
	 * Built like getUserNicknameDrawable, but with the email icon.
	 */
	public static Drawable getUserIdDrawable(){
		Drawable id = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_email).mutate();
		id.setBounds(0, 0, id.getIntrinsicWidth(), id.getIntrinsicHeight());
		id.setColorFilter(Color.parseColor(MainApplication.getAppContext().getString(R.color.reveal_inputcontrols_icontint)), PorterDuff.Mode.MULTIPLY);
		return id;
	}
	
	/**
	 * Built the same way, with the accounts icon.
	 */
	public static Drawable getPasswordDrawable(){
		Drawable password = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_accounts).mutate();
		password.setBounds(0, 0, password.getIntrinsicWidth(), password.getIntrinsicHeight());
		password.setColorFilter(Color.parseColor(MainApplication.getAppContext().getString(R.color.reveal_inputcontrols_icontint)), PorterDuff.Mode.MULTIPLY);
		return password;
	}
}
