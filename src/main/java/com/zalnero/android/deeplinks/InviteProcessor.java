/*
 * Accepts an invitation from the given nickname on the shared executor. For an unregistered user
 * it runs the authenticated-role check, ignores its exceptions, and submits without reporting the
 * outcome. For a registered user it submits and then shows a success or failure toast posted back
 * to the main thread.
 */
package com.zalnero.android.deeplinks;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;

public class InviteProcessor {

    static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void processInvite(final String inviterUniqueNickname){


        if (AndroidZalneroAPIHelper.isRegisteredUser() == false) {
            try {
                // Any exception from the role check is swallowed, so the registration-needed toast
                // and the submission still follow.
                AndroidZalneroAPIHelper.getAuthorisationChecker().hasRole(AuthorisationTypes.AUTHENTICATED_USER);
            } catch (Exception e1) {

            }
            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.registration_needed_for_invite_accept, Toast.LENGTH_LONG).show();
            // The acceptance result is ignored on this path.
            MainApplication.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    AndroidZalneroAPIHelper.acceptInvitation(inviterUniqueNickname);
                }
            });

        } else {


            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.submitting_invite, Toast.LENGTH_LONG).show();

            MainApplication.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final boolean success = AndroidZalneroAPIHelper.acceptInvitation(inviterUniqueNickname);
                    // The result toast is posted to the main-looper handler because the background
                    // thread cannot show it directly.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                           if (success == true){
                               Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.invite_success, Toast.LENGTH_LONG).show();
                           }else{
                               Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.invite_failed, Toast.LENGTH_LONG).show();
                           }
                        }
                    });
                }
            });

        }
    }
}
