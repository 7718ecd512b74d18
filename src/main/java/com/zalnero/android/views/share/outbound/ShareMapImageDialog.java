/*
 * Shows a full-screen dialog fragment with a map image and starts an image share. popup stores the
 * file path, nickname and annotation guid, then shows the fragment under a fixed tag only if none
 * is present. onCreateView loads the image into a zoomable view and immediately calls share. share
 * queries the installed send targets for images and for plain text, keeps those that pass
 * name-based filters, gives each one an explicit intent with the composed message, and opens a
 * single chooser listing them. The message is built from the nickname and guid, with a suffix
 * picked from each target's package or activity name.
 */
package com.zalnero.android.views.share.outbound;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.UserNickname;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

@Deprecated
public class ShareMapImageDialog extends SherlockDialogFragment {

    /**
     * Resources from the application context, read once at class initialisation and used for the
     * chooser headline.
     */
    static Resources res= MainApplication.getAppContext().getResources();

    private View							rootView;
    /**
     * Image path or URI string. It is the source for the image loader and, after Uri.parse, the
     * EXTRA_STREAM given to picture targets.
     */
    private String							mFilename= null;
    private PhotoView						mPhotoView= null;
    /**
     * Unlike mFilename and waGuid, userNickname is not written to the saved state, so after
     * recreation it is null and createMessage builds the message without a nickname.
     */
    private UserNickname					userNickname=null;
    private String							waGuid=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setStyle(STYLE_NORMAL, R.style.ZalneroImageFullscreenDialogStyle);
        if (savedInstanceState != null) {
            // Restores the values that onSaveInstanceState stores under the same keys; on a first
            // creation they keep whatever popup set.
            mFilename= savedInstanceState.getString("mFilename");
            waGuid= savedInstanceState.getString("waGuid");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mFilename", mFilename);
        outState.putString("waGuid", waGuid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        rootView= inflater.inflate(R.layout.popup_sharemap, container, false);

        ImageButton cancel=(ImageButton) rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ShareMapImageDialog.this.dismiss(); }
        });

        mPhotoView=(PhotoView) rootView.findViewById(R.id.photoview);
        // mFilename is set by popup(), or restored from the saved state when the dialog is recreated.
        PictureDownloader.getImageLoader().displayImage(mFilename, mPhotoView);

        ImageButton share=(ImageButton) rootView.findViewById(R.id.share);
        // The minimum size is one fifth of the display width in both directions; for example, a
        // 1080 px wide display gives at least 216 x 216 px, and the button can grow beyond that.
        share.setMinimumHeight(ViewHelpers.getDisplaySize().x/5);	//allow button to grow
        share.setMinimumWidth(ViewHelpers.getDisplaySize().x/5);	//allow button to grow

        // The click handler repeats the share with a fixed subject. The call just below runs on
        // every view creation with an empty subject, so the chooser opens as soon as the view is
        // built, including after recreation.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(Uri.parse(mFilename), createMessage(userNickname,waGuid), "share subject line", res.getString(R.string.sync_useraction_share_stapp));
            }

        });

        //automatically share file without the need of an explicit user click
        share(Uri.parse(mFilename), createMessage(userNickname,waGuid), "", res.getString(R.string.sync_useraction_share_stapp));

        return rootView;
    }

    /*
     * prepare Twitter Friendly Share message
     */
    private static String createMessage(UserNickname userNickname, String waguid) {
        // The prefix is "My " without a nickname, otherwise nickName plus "'s ". The body is the
        // annotation URL when a guid exists, otherwise an invite URL ending in uniqueNickName,
        // otherwise the bare invite URL. For example, a null nickname with guid g gives "My Stapp:
        // " followed by the stapp URL and g.
        String message="";
        // prepare default message
        if (userNickname==null) message=message+"My ";
        else message=message+userNickname.nickName+"'s ";
        if (waguid!=null) message=message+"Stapp: "+"http://mapshare.example/stapp/"+waguid;
        else if (userNickname!=null) message=message+" invite: "+"http://mapshare.example/invite/"+userNickname.uniqueNickName;
        else message+="http://mapshare.example/invite/";

        return message;
    }

    /*
     * extend message with relevant Twitter App mention or Facebook page reference
     */
    private static String getExtendedMessage(ResolveInfo info, String currentmessage) {
        // Both names are lower-cased and checked for two substrings in order, and only the first
        // match applies. A match appends one of two fixed mention texts, the second with a leading
        // space and the first without; any other target gets the message unchanged.
        if (info.activityInfo.packageName.toLowerCase().contains("twitter")||info.activityInfo.name.toLowerCase().contains("twitter")) {
            currentmessage=currentmessage+"@domapshare";
        }
        else if (info.activityInfo.packageName.toLowerCase().contains("facebook")||info.activityInfo.name.toLowerCase().contains("facebook")) {
            currentmessage=currentmessage+" @MapShare";
        }
        return currentmessage;
    }

    /**
     * This method builds an intent chooser including the installed sharing applications:
     * picture share apps get the image, the text and the subject, the other apps get the text and the subject.
     */
    static void share(Uri imagePath, String message, String subject, String invite_headline) {
        try {
            // Shared by both passes. Picture targets are added first, so whenever one exists, a
            // picture target becomes the chooser's main intent.
            final List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();

            //=====START request all activities that can handle a picture
            final Intent sharepicture = new Intent(android.content.Intent.ACTION_SEND);
            sharepicture.setType("image/*");
            final PackageManager packManagerPicture = MainApplication.getAppContext().getPackageManager();
            List<ResolveInfo> resInfoPicture = packManagerPicture.queryIntentActivities(sharepicture, 65537);
            if (!resInfoPicture.isEmpty()){
                for (ResolveInfo info : resInfoPicture) {
                    // Keeps only image handlers that are on the picture allow-list and pass the
                    // exclusion filter. Each gets an explicit component, so its chooser entry
                    // opens exactly that activity with its own extended message.
                    if (isPictureShareActivity(info) && isNoSystemService(info)) {
                        Intent targetedShare = new Intent(
                                android.content.Intent.ACTION_SEND);
                        targetedShare.setType("image/*");
                        String currentmessage=getExtendedMessage(info, message);
                        if (isPictureShareActivity(info)) {
                            targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
                            targetedShare.putExtra(Intent.EXTRA_TEXT, currentmessage);
                            targetedShare.putExtra(Intent.EXTRA_STREAM, imagePath);
                            targetedShare.setPackage(info.activityInfo.packageName);
                            targetedShare.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                            // LabeledIntent carries the target's package, label and icon, so the
                            // chooser shows the app under its own name and icon.
                            targetedShareIntents.add(new LabeledIntent(targetedShare, info.activityInfo.packageName, info
                                    .loadLabel(MainApplication.getAppContext().getPackageManager()), info.icon));
                        }
                    }
                }
            }

            sharepicture.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharepicture.putExtra(Intent.EXTRA_TEXT, message);
            sharepicture.putExtra(Intent.EXTRA_STREAM, imagePath);
            //=====END request all activities that can handle a picture

            //=====START request all activities that can handle text, but not a picture
            final Intent sharetext = new android.content.Intent(android.content.Intent.ACTION_SEND);
            sharetext.setType("text/plain");
            final PackageManager packManagerText = MainApplication.getAppContext().getPackageManager();
            // This second pass covers text handlers. Anything on the picture allow-list is skipped
            // because the first pass handles it, so an allow-listed activity that accepts only
            // text gets no entry at all.
            List<ResolveInfo> resInfotext = packManagerText.queryIntentActivities(sharetext, 65537);
            if (!resInfotext.isEmpty()) {
                for (ResolveInfo info : resInfotext) {
                    final Intent targetedShare = new android.content.Intent(
                            android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    final String name1=info.activityInfo.packageName.toLowerCase();
                    final String name2=info.activityInfo.name.toLowerCase();
                    // Text-only targets get the subject and the extended message but no image
                    // stream.
                    if (!isPictureShareActivity(info) && isNoSystemService(info)) {
                        String currentmessage=getExtendedMessage(info, message);
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
                        targetedShare.putExtra(Intent.EXTRA_TEXT, currentmessage);
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShare.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));

                        if ((info.activityInfo.packageName.toLowerCase().contains("facebook")||info.activityInfo.name.toLowerCase().contains("facebook"))&&targetedShareIntents.size()>1) {
                            targetedShareIntents.add(1,new LabeledIntent(targetedShare, info.activityInfo.packageName, info
                                    .loadLabel(MainApplication.getAppContext().getPackageManager()), info.icon));
                            targetedShare.putExtra(Intent.EXTRA_STREAM, imagePath);
                        }
                        else {
                            targetedShareIntents.add(new LabeledIntent(targetedShare, info.activityInfo.packageName, info
                                    .loadLabel(MainApplication.getAppContext().getPackageManager()), info.icon));
                        }
                    }
                }
            }
            //=====END request all activities that can handle text, but not a picture

            // build the chooser, based on the defined list
            final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                    invite_headline);
            // The first collected target was removed above and became the chooser's main intent;
            // the rest appear as extra entries. For example, 3 picture and 2 text targets give 1
            // main intent plus 4 initial intents. If nothing was collected, remove(0) throws and
            // the catch below only prints the trace, so no chooser opens.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

            MainApplication.getCurrentActivityAppContext().startActivity(chooserIntent);

        } catch (Exception e) {
            // Any failure while building or starting the chooser is only printed, and the caller
            // gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * SharePictureActivity is the list of Apps that can be used for sharing links or pictures with the user
     */
    private static boolean isPictureShareActivity(ResolveInfo info) {
        // Allow-list of targets that receive the image: true when the lower-cased package name or
        // activity name contains any of the listed substrings.
        return (
                (info.activityInfo.packageName.toLowerCase().contains("com.google.android.gm")||info.activityInfo.name.toLowerCase().contains("com.google.android.gm")) //Gmail
                        ||(info.activityInfo.packageName.toLowerCase().contains("twitter")||info.activityInfo.name.toLowerCase().contains("twitter")) //Twitter
                        ||(info.activityInfo.packageName.toLowerCase().contains("facebook")||info.activityInfo.name.toLowerCase().contains("facebook"))//facebook
                        ||(info.activityInfo.packageName.toLowerCase().contains("whatsapp")||info.activityInfo.name.toLowerCase().contains("whatsapp"))
                        ||(info.activityInfo.packageName.toLowerCase().contains("telegram")||info.activityInfo.name.toLowerCase().contains("telegram"))
                        ||(info.activityInfo.packageName.toLowerCase().contains("pinterest")||info.activityInfo.name.toLowerCase().contains("pinterest"))
                        ||(info.activityInfo.packageName.toLowerCase().contains("com.google.android.apps.plus")||info.activityInfo.name.toLowerCase().contains("com.google.android.apps.plus")) //Classic Google Plus App
                        ||(info.activityInfo.packageName.toLowerCase().contains("snapchat")||info.activityInfo.name.toLowerCase().contains("snapchat")) //for support of pictures via snapchat
                        ||(info.activityInfo.packageName.toLowerCase().contains("skype")||info.activityInfo.name.toLowerCase().contains("skype"))); //skype
    }

    /**
     * Only the activity name is checked for "zalnero", while "fileshare" is checked in both the
     * package name and the activity name.
     */
    private static boolean isNoSystemService(ResolveInfo info) {
        // True only when none of the excluded substrings occurs. A single match, such as an
        // activity name containing "search", removes the target from both passes.
        return !(info.activityInfo.packageName.toLowerCase().contains("bluetooth")||info.activityInfo.name.toLowerCase().contains("bluetooth")) //disable bluetooth
                && !(info.activityInfo.packageName.toLowerCase().contains("wifi")||info.activityInfo.name.toLowerCase().contains("wifi")) //disable wifi
                && !(info.activityInfo.name.toLowerCase().contains("zalnero")) //dont show this app's own activities
                && !(info.activityInfo.name.toLowerCase().contains("fileshare")) //dont show file share activities
                && !(info.activityInfo.packageName.toLowerCase().contains("fileshare")) //dont show file share apps
                && !(info.activityInfo.packageName.toLowerCase().contains("search")||info.activityInfo.name.toLowerCase().contains("search")) //dont enable any search related activities
                && !(info.activityInfo.packageName.toLowerCase().contains("system")||info.activityInfo.name.toLowerCase().contains("system")); //dont enable any system related activities
    }

    /**
     * Synchronized on this instance, so the three fields are set together before the dialog is
     * shown. The fields are set even when a fragment with the tag already exists; in that case
     * nothing is shown and the visible dialog keeps its own values. executePendingTransactions
     * makes the show take effect before popup returns, so a call right after this one already
     * finds the tag.
     */
    synchronized public void popup(String filename, UserNickname userNickname, String waGuid) {
        this.mFilename=filename;
        this.waGuid=waGuid;
        this.userNickname=userNickname;

        // The current activity must be a SherlockFragmentActivity, or this cast throws before
        // anything is shown.
        Fragment f2= ((SherlockFragmentActivity)MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager().findFragmentByTag("shareMapImageDialog_fragment");
        if (f2 == null) {
            final FragmentManager fm= ((SherlockFragmentActivity)MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager();
            show(fm, "shareMapImageDialog_fragment");
            fm.executePendingTransactions();
        }
    }

}
