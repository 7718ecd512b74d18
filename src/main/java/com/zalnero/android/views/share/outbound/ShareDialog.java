/*
 * Builds outbound share actions for an annotation, a user's web map, or both. share picks a case
 * from whether a nickname and an annotation are present, then either sends a URL straight to a
 * system chooser or first shows a choice dialog. The dialog items are the static resource strings,
 * and the click handler tells them apart by comparing text against those same strings before it
 * builds the URL. Every dialog and chooser is started on the current activity context from
 * MainApplication, so each call needs an activity to be current.
 */
package com.zalnero.android.views.share.outbound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.Menu;
import com.zalnero.android.views.settings.WebMapSettings;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.worldannotation.WorldAnnotation;

public class ShareDialog {

    /**
     * These are resolved once, from the application context, when the class is first initialised;
     * the item arrays built in share and the comparisons in shareDialog both use these same
     * values.
     */
    static Resources	res= MainApplication.getAppContext().getResources();
    static String		STAPP_SHARE= res.getString(R.string.stapp_share);
    static String		PINS_WEBMAP_SHARE= res.getString(R.string.pins_share);
    static String		ZALNERO_WEBMAP_SHARE= res.getString(R.string.zalnero_share);
    static String     mapURL="http://maps.mapshare.example/";
    static String     singleStappURL="http://mapshare.example/stapp/";

    /**
     * shares either a pure stapp (if nickname==null) or a stapp of the selected nickname
     */
    public static void share(final WorldAnnotation wa, UserNickname currentUserNickName) {

        // For a registered user with no nickname given, the nickname is taken from the loaded user
        // data. If that data is not loaded yet, the exception is dropped and the nickname stays
        // null, so the anonymous cases below apply.
        if (currentUserNickName==null && AndroidZalneroAPIHelper.isRegisteredUser())
            try { currentUserNickName=AndroidZalneroAPIHelper.getUserData().userNickName; } catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e1) { }

        // With neither a nickname nor an annotation there is nothing to share, so no dialog or
        // chooser appears.
        if (currentUserNickName==null && wa==null) return;

        if (currentUserNickName==null && wa!=null) {
            // Without a nickname only the single-annotation URL can be built; for example, guid g
            // gives the stapp base URL followed by g.
            shareUrl(singleStappURL+wa.guid);
        }
        else if (currentUserNickName!=null && wa==null) {
            // Web map links need the web map setting to be on; otherwise the user gets a prompt
            // that leads to the settings instead of a share.
            if (!WebMapSettings.isWebMapEnabled()) {
                webMapMustBeEnabled();
            }
            else {
                final CharSequence[] items = { PINS_WEBMAP_SHARE, ZALNERO_WEBMAP_SHARE };
                shareDialog(items, wa, currentUserNickName);
            }
        }
        else if (currentUserNickName!=null && wa!=null && !wa.annotatingUserNickName.uniqueNickName.equals(currentUserNickName.uniqueNickName) && !wa.isSavedByYou()) {
            shareUrl(singleStappURL+wa.guid);
        }
        else if (currentUserNickName!=null && wa!=null && (wa.annotatingUserNickName.uniqueNickName.equals(currentUserNickName.uniqueNickName) || wa.isSavedByYou())) {
            //own or saved stapp: choose what to share
            final CharSequence[] items = { STAPP_SHARE, PINS_WEBMAP_SHARE, ZALNERO_WEBMAP_SHARE };
            // Only this three-item list contains STAPP_SHARE, and it is built only when wa is
            // non-null, so the handler's read of wa.guid always has an annotation. Unlike the
            // branch without an annotation, this branch offers the web map options without
            // checking the web map setting.
            shareDialog(items, wa, currentUserNickName);
        }
    }

    /**
     * The OK button casts the current activity to ZalneroMainActivity, so this must only run while
     * that activity is current.
     */
    private static void webMapMustBeEnabled() {
        AlertDialog.Builder alertDialogBuilder= null;
        // Below API 14 the dialog uses the plain activity context without the Zalnero dialog theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            alertDialogBuilder=new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
        else
            alertDialogBuilder=new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
        alertDialogBuilder.setTitle(R.string.webmap);
        alertDialogBuilder.setMessage(R.string.webmap_must_be_enabled);
        // OK closes the prompt, toggles the main activity's sliding menu and opens the settings
        // dialog, where the web map can be switched on.
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog,int id)  {
                dialog.dismiss();
                ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getMenu().slidingMenu.toggle();
                Menu.openSettingsDialog();
            }
        });
        AlertDialog alertDialog=alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a single-choice list of the given items with none preselected (-1). Tapping an item
     * shares at once and closes the dialog, with no separate confirm step. The nickname parameter
     * supplies uniqueNickName for the web map URLs.
     */
    private static void shareDialog(final CharSequence[] items, final WorldAnnotation wa, final UserNickname createBasicUserNickName) {

        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
        alertDialogBuilder.setTitle(R.string.whatyouwanttoshare);
        alertDialogBuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {

                // Items are matched by their text against the static labels, so if two labels had
                // equal text, the first matching branch would always win.
                final String itemText=items[which].toString();

                if (itemText.equals(STAPP_SHARE)) {
                    shareUrl(singleStappURL+wa.guid);
                }

                else if (itemText.equals(PINS_WEBMAP_SHARE)) {
                    // For example, uniqueNickName u gives the map base URL followed by "u/pins";
                    // the other web map option uses "u/zalnero" instead.
                    shareUrl(mapURL+createBasicUserNickName.uniqueNickName+"/pins");
                }

                else if (itemText.equals(ZALNERO_WEBMAP_SHARE)) {
                    shareUrl(mapURL+createBasicUserNickName.uniqueNickName+"/zalnero");
                }

                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog alertDialog=alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Sends the URL as plain text through a system chooser titled "Share with", started from the
     * current activity context, so the user picks the receiving app.
     */
    private static void shareUrl(String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        MainApplication.getCurrentActivityAppContext().startActivity(Intent.createChooser(sendIntent, "Share with"));
    }

}
