/*
 * Gives a click listener that opens a modal popup list of options for one world annotation tag,
 * which is set through setWorldAnnotationTag. Choosing an entry matches its text against localised
 * strings, calls a private static handler, and dismisses the popup. Deleting goes straight to
 * CommonFunctions. Reporting and unfollowing first call hasAnyRole; a
 * MissingAuthorizationException from it ends the action silently. Otherwise they show a
 * confirmation dialog whose positive button either starts an email intent or posts an unfollow
 * event. The tag field is read when an item is chosen, so setting a new tag changes what an
 * already created listener acts on.
 */
package com.zalnero.android.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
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
import com.zalnero.android.views.events.UnfollowUserEvent;
import com.zalnero.android.views.utils.CommonFunctions;
import com.zalnero.android.views.utils.WorldAnnotationTag;

import java.util.ArrayList;
import java.util.List;

import org.springframework.social.MissingAuthorizationException;

public class RowRendererDropDown {

    /**
     * Read when a popup item is chosen, not when getListener is called; a null tag makes report
     * and unfollow do nothing.
     */
    WorldAnnotationTag worldAnnotationTag;

    /**
     * Resolved from the application context when the instance is created, so the strings below
     * keep the language that was active then.
     */
    Resources res = MainApplication.getAppContext().getResources();

    /**
     * The displayed texts double as action keys. If two of these strings had the same text, the
     * first matching branch in the item handler wins, checked in the order unfollow, report,
     * delete.
     */
    String DELETE = res.getString(R.string.delete);
    String UNFOLLOW_USER = res.getString(R.string.unfollow_user);
    String REPORT_THIS = res.getString(R.string.report_this);

    /**
     * Replaced by a new popup on every click; the item handler dismisses whichever popup the field
     * holds at that moment.
     */
    ZListPopupWindow mListPopupWindow;

    public void setWorldAnnotationTag(WorldAnnotationTag worldAnnotationTag) {
        this.worldAnnotationTag = worldAnnotationTag;
    }

    // returns a listener that opens the options popup anchored at the clicked view
    public View.OnClickListener getListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Defined Array values to show in ListView
                List<String> valueList = new ArrayList<String>();

                valueList.add(DELETE);
                valueList.add(REPORT_THIS);


                // Define a new Adapter over the menu entries
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, valueList);

                // Built on the current activity's context rather than the one of the clicked view.
                mListPopupWindow = new ZListPopupWindow(MainApplication.getCurrentActivityAppContext());
                // Modal, so touches outside go to the popup until it is dismissed.
                mListPopupWindow.setModal(true);
                mListPopupWindow.setContentWidth(500);
                // Assign adapter to ListView
                mListPopupWindow.setAdapter(adapter);

                // ListView Item Click Listener
                mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {

                        // ListView Clicked item value
                        String itemValue = (String) parent.getItemAtPosition(position);

                        // Matching is by exact text equality with the resolved strings, so an
                        // entry whose text matches none of them only dismisses the popup.
                        if (itemValue.equals(UNFOLLOW_USER)) {
                            unfollowUser(worldAnnotationTag);
                        } else if (itemValue.equals(REPORT_THIS)) {
                            reportThis(worldAnnotationTag);
                        } else if (itemValue.equals(DELETE)) {
                            deleteWorldAnnotation(worldAnnotationTag);
                        }

                        // Runs after the handler, so the popup closes once any confirmation dialog
                        // has been created.
                        mListPopupWindow.dismiss();
                    }

                });
                mListPopupWindow.setAnchorView(view);

                // Show the popup list
                mListPopupWindow.show();
            }
        };
    }



    private static void deleteWorldAnnotation(final WorldAnnotationTag p_worldAnnotationTag) {
        // The second argument is passed as null.
        CommonFunctions.deleteWorldAnnotation(p_worldAnnotationTag.worldAnnotation, null);
    }

    private static void unfollowUser(final WorldAnnotationTag worldAnnotationTag) {

        try {
            // Throws MissingAuthorizationException for a user without this role, which skips the
            // dialog entirely.
            AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);

            if (worldAnnotationTag != null) {
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
                myAlertDialog.setTitle(R.string.unfollow_title);
                myAlertDialog.setMessage(R.string.unfollow_message);
                myAlertDialog.setPositiveButton(R.string.unfollow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Logs the unique nickname, while the toast below shows the display
                        // nickname.
                        Log.i(RowRendererDropDown.class.toString(), "unfollowUser: " + worldAnnotationTag.worldAnnotation.annotatingUserNickName.uniqueNickName);
                        // The event is posted from an executor thread, and the toast is shown
                        // right away without waiting for the unfollow to finish.
                        MainApplication.getExecutor().execute(new Runnable() {
                            public void run() {
                                MainApplication.eventbus.post(new UnfollowUserEvent(worldAnnotationTag.worldAnnotation.annotatingUserNickName));
                            }
                        });
                        Toast.makeText(MainApplication.getCurrentActivityAppContext(),String.format(MainApplication.getAppContext().getResources().getString(R.string.unfollowed_user), worldAnnotationTag.worldAnnotation.annotatingUserNickName.nickName) ,Toast.LENGTH_SHORT).show();
                    }
                });
                myAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // nothing to do on cancel
                    }
                });
                myAlertDialog.show();
            }
        } catch (MissingAuthorizationException e) {
            // unauthorized
        }
    }

    private static void reportThis(final WorldAnnotationTag worldAnnotationTag) {

        try {
            // Unlike unfollow, either an authenticated user or an authenticated client may report.
            AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER, AuthorisationTypes.AUTHENTICATED_CLIENT);

            if (worldAnnotationTag != null) {

                AlertDialog.Builder myAlertDialog;

                // Below API 14 a plain builder is used; from 14 on, the dialog is wrapped in the
                // app's dialog theme.
                if (Build.VERSION.SDK_INT < 14) {
                    myAlertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
                } else {
                    myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
                }
                myAlertDialog.setTitle(R.string.report_title);
                myAlertDialog.setMessage(R.string.report_message);
                myAlertDialog.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Log.i(RowRendererDropDown.class.toString(), "Reporting : " + worldAnnotationTag.worldAnnotation.guid);

                        Intent i = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type narrows the chooser to apps that handle email.
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@mail.example"});


                        i.putExtra(Intent.EXTRA_SUBJECT, MainApplication.getAppContext().getString(R.string.inappropriate_content));

                        String emailBody = MainApplication.getAppContext().getResources().getString(R.string.inappropriate_content_mailbody);

                        // The body is built as the mail-body text, a link line ending in the guid,
                        // a line with the guid itself, a blank line, then the reason text. For a
                        // guid "g1" the middle reads "Link: …/stapp/g1" then "Stapp-GUID: g1".
                        emailBody += "\nLink: http://share.example/stapp/" + worldAnnotationTag.worldAnnotation.guid;
                        emailBody += "\nStapp-GUID: " + worldAnnotationTag.worldAnnotation.guid + "\n\n";
                        emailBody += MainApplication.getAppContext().getResources().getString(R.string.inappropriate_content_reason);

                        i.putExtra(Intent.EXTRA_TEXT, emailBody);

                        try {
                            // If no app can take the intent, ActivityNotFoundException is caught
                            // and a toast says no email client is installed.
                            MainApplication.getCurrentActivityAppContext().startActivity(Intent.createChooser(i, MainApplication.getAppContext().getString(R.string.send_mail)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.no_email_clients_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                myAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // nothing to do on cancel
                    }
                });

                myAlertDialog.show();
            }
        } catch (MissingAuthorizationException e) {
            // unauthorized
        }
    }



}
