/*
 * Builds the overflow menu of a full-screen world annotation and carries out the chosen action.
 * The constructor records the current user's unique nickname. Each click on the listener's view
 * rebuilds the menu from two facts: whether that user wrote the annotation, and whether the
 * nickname is one of two hard-coded moderator nicknames. The menu opens in a modal popup anchored
 * at the clicked view. A chosen label is matched against the label fields and dispatched to edit,
 * delete, set-of-the-day or report. Setting the Stapp of the Day calls the server on the app
 * executor and posts the server's reply as a toast on the main thread.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.ZListPopupWindow;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.poststapp.PostingFragment;
import com.zalnero.android.views.utils.CommonFunctions;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.social.MissingAuthorizationException;

public class WaDropDown {

    /**
     * Filled by the constructor from the logged-in user; stays empty if that lookup throws, so
     * every nickname check below compares against an empty string.
     */
    String uniqueNickName = "";
    WorldAnnotation worldAnnotation;
    Resources res = MainApplication.getAppContext().getResources();
    /**
     * These labels are both the menu text and the keys that onItemClick matches, so they must
     * differ from each other. SOTD is a fixed string, not a resource.
     */
    String DELETE = res.getString(R.string.delete);
    String EDIT = res.getString(R.string.edit);
    String REPORT_THIS = res.getString(R.string.report_this);
    String SOTD = "Set Stapp of the Day";
    /**
     * Kept in a field so the item listener can dismiss the same popup that was shown; each click
     * replaces it.
     */
    ZListPopupWindow mListPopupWindow;

    public WaDropDown(WorldAnnotation worldAnnotation) {
        this.worldAnnotation = worldAnnotation;
        try {
            UserData ud = AndroidZalneroAPIHelper.getUserData();
            uniqueNickName = ud.userNickName.uniqueNickName;
        } catch (Exception e) {
        }
    }

    public View.OnClickListener getListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilt on every click, so the entries follow the annotation's current
                // isPublished flag.
                List<String> list = new ArrayList<String>();

                // Edit is offered only to the author, and only for a published annotation.
                if (uniqueNickName.equals(worldAnnotation.annotatingUserNickName.uniqueNickName) && worldAnnotation.isPublished == true) {
                    list.add(EDIT);
                }

                // Delete is offered to the author and to either moderator nickname.
                if (uniqueNickName.equals(worldAnnotation.annotatingUserNickName.uniqueNickName) || uniqueNickName.equals("moderator_a") || uniqueNickName.equals("moderator_b"))
                    list.add(DELETE);

                if (uniqueNickName.equals("moderator_a") || uniqueNickName.equals("moderator_b"))
                    list.add(SOTD);

                // Report is always added last, so the menu is never empty. For example, a
                // moderator viewing someone else's annotation sees Delete, Set Stapp of the Day
                // and Report this.
                list.add(REPORT_THIS);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_list_item_1, list);
                // The popup uses the current activity's context, while the adapter uses the
                // context of the clicked view.
                mListPopupWindow = new ZListPopupWindow(MainApplication.getCurrentActivityAppContext());
                mListPopupWindow.setBackgroundDrawable(res.getDrawable(R.drawable.fullscreendropdown_bg));

                mListPopupWindow.setModal(true);
                mListPopupWindow.setContentWidth(500);
                mListPopupWindow.setAdapter(adapter);
                mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Matching on the label rather than on the position is needed because
                        // positions shift with the entries that were added.
                        String item = (String) parent.getItemAtPosition(position);

                        if (item.equals(REPORT_THIS)) {
                            reportThis(worldAnnotation);

                        } else if (item.equals(DELETE)) {
                            deleteWorldAnnotation(worldAnnotation);

                        } else if (item.equals(SOTD)) {
                            setStappOfTheDay(worldAnnotation);

                        } else if (item.equals(EDIT)) {
                            // Closes the full-screen view before the posting dialog opens to edit
                            // this annotation.
                            FullscreenWorldannotationWrapper.closeOpenedFullscreenWorldAnnotation();
                            PostingFragment.popup_postSTAPP_Dialog(worldAnnotation, null);

                        }
                        // Runs after every choice, including those that then open a dialog.
                        mListPopupWindow.dismiss();
                    }
                });

                mListPopupWindow.setAnchorView(v);
                mListPopupWindow.show();
            }
        };
    }

    private static void deleteWorldAnnotation(WorldAnnotation worldAnnotation) {
        CommonFunctions.deleteWorldAnnotation(worldAnnotation, null);
    }

    private static void setStappOfTheDay(final WorldAnnotation worldAnnotation) {
        AlertDialog.Builder infoDialogBuilder;

        // Below API 14 a plain builder is used; from 14 on, the builder is wrapped in the app's
        // dialog theme.
        if (Build.VERSION.SDK_INT < 14) {
            infoDialogBuilder = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
        } else {
            infoDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
        }

        infoDialogBuilder
                .setTitle("Stapp of the Day")
                .setMessage("You want to set this Stapp as Stapp of the day. It will be published within the next 10 minutes")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface infoDialog, int which) {
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface infoDialog, int which) {

                        // Runs only after the user confirms, and off the main thread because it is
                        // a network request.
                        MainApplication.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                String response;
                                try {
                                    // Whatever string the server returns is shown to the user as
                                    // is; any exception is shown as "unknown error".
                                    response = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().setStappOfTheDay(worldAnnotation.guid);
                                } catch (Exception e) {
                                    response = "unknown error";
                                    e.printStackTrace();
                                }

                                // A final copy is needed because the anonymous runnable can only
                                // capture a final local, and response is assigned in two branches.
                                final String finalReponse = response;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(MainApplication.getCurrentActivityAppContext(), finalReponse, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                })
                .show();
    }

    private static void reportThis(final WorldAnnotation worldAnnotation) {
        try {
            // Requires an authenticated user or client. If this check throws
            // MissingAuthorizationException, the empty catch at the end skips the dialog without
            // any message.
            AuthorisationTypes[] types = new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_USER, AuthorisationTypes.AUTHENTICATED_CLIENT};
            AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(types);

            // A null annotation shows no dialog.
            if (worldAnnotation != null) {
                AlertDialog.Builder myAlertDialog;
                if (android.os.Build.VERSION.SDK_INT < 14)
                    myAlertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
                else
                    myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
                myAlertDialog.setTitle(R.string.report_title);
                myAlertDialog.setMessage(R.string.report_message);
                myAlertDialog.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.i(WaDropDown.class.toString(), "Reporting : " + worldAnnotation.guid);
                        // The message/rfc822 type steers the chooser toward mail apps; the
                        // recipient is a fixed report address.
                        Intent i1 = new Intent(Intent.ACTION_SEND);
                        i1.setType("message/rfc822");
                        i1.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@mail.example"});
                        i1.putExtra(Intent.EXTRA_SUBJECT, MainApplication.getAppContext().getString(R.string.inappropriate_content));
                        String emailBody = MainApplication.getAppContext().getResources().getString(R.string.inappropriate_content_mailbody);
                        // The body is the localized complaint text, a link built from the guid,
                        // the guid on its own line, a blank line, then the localized prompt for a
                        // reason.
                        emailBody += "\nLink: http://site.example/stapp/" + worldAnnotation.guid;
                        emailBody += "\nStapp-GUID: " + worldAnnotation.guid + "\n\n";
                        emailBody += MainApplication.getAppContext().getResources().getString(R.string.inappropriate_content_reason);
                        i1.putExtra(Intent.EXTRA_TEXT, emailBody);
                        try {
                            // Wrapped in a chooser. If no app can handle the intent,
                            // ActivityNotFoundException is caught and a short toast is shown
                            // instead.
                            MainApplication.getCurrentActivityAppContext().startActivity(Intent.createChooser(i1, MainApplication.getAppContext().getString(R.string.send_mail)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.no_email_clients_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Cancel has an empty handler, so the button only closes the dialog.
                myAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                myAlertDialog.show();
            }
        } catch (
                MissingAuthorizationException e
                )

        {
        }

    }
}
