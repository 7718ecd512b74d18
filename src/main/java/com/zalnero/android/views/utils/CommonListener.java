/*
 * Holds shared static click listeners for list items, profile views and menus, most of which read
 * their data from the tapped view's tag: a WorldAnnotationTag for picture views, a TagViewHolder
 * for whole items, a UserNickname for names and avatars. Picture listeners map the view id to an
 * index into the annotation's picture URLs and either reload that picture or open the annotation
 * fullscreen at it. Profile, swipe and menu listeners cast the current activity to
 * ZalneroMainActivity, so they only work while that activity is in front.
 */
package com.zalnero.android.views.utils;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.customisations.views.LoadingImageView;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenWorldannotationWrapper;
import com.zalnero.android.views.profiles.UserProfileView;
import com.zalnero.android.views.userquestions.InviteDialog;
import com.zalnero.generaldatatypes.UserNickname;

public class CommonListener {

    /**
     * Main-looper handler used to clear the name underline after a short delay.
     */
    final static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reloads the tapped picture of the worldannotation into the LoadingImageView.
     */
    public static LoadingImageView.RefreshButtonClickedListner refreshButtonClickedListner = new LoadingImageView.RefreshButtonClickedListner() {
        @Override
        public void onRefreshButtonClicked(final LoadingImageView v, final ImageLoader imgloader) {
            // The view's tag must be a WorldAnnotationTag, or the cast throws ClassCastException.
            final WorldAnnotationTag worldAnnotationTag = (WorldAnnotationTag) v.getTag();
            int imageurlpos = 0;
            // Explore and profile ids map alike: pic1 to 0, pic2 to 1, pic3 to 2, so
            // listitem_profile_annotationpic3_image reloads the third URL. An id not listed keeps
            // index 0.
            switch (v.getId()) {
                case R.id.listitem_explore_annotationpic1_image:
                    imageurlpos = 0;
                    break;
                case R.id.listitem_explore_annotationpic2_image:
                    imageurlpos = 1;
                    break;
                case R.id.listitem_explore_annotationpic3_image:
                    imageurlpos = 2;
                    break;
                case R.id.listitem_profile_annotationpic1_image:
                    imageurlpos = 0;
                    break;
                case R.id.listitem_profile_annotationpic2_image:
                    imageurlpos = 1;
                    break;
                case R.id.listitem_profile_annotationpic3_image:
                    imageurlpos = 2;
                    break;
            }
            // Hands the chosen URL back to the given loader for the same view; the URL list needs
            // at least imageurlpos + 1 entries.
            imgloader.displayImage(worldAnnotationTag.worldAnnotation.getPictureUrls().get(imageurlpos), v);
        }
    };

    /**
     * Opens the tapped worldannotation fullscreen at the tapped picture. This worldannotation was either tapped on from an Exploreview or from an Profileview.
     */
    public static OnClickListener worldAnnotationImageclicklistner = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final WorldAnnotationTag worldAnnotationTag = (WorldAnnotationTag) v.getTag();
            int imageurlpos = 0;
            // Same id-to-index mapping as in the refresh listener; here the index picks the
            // picture the fullscreen view starts at.
            switch (v.getId()) {
                case R.id.listitem_explore_annotationpic1_image:
                    imageurlpos = 0;
                    break;
                case R.id.listitem_explore_annotationpic2_image:
                    imageurlpos = 1;
                    break;
                case R.id.listitem_explore_annotationpic3_image:
                    imageurlpos = 2;
                    break;
                case R.id.listitem_profile_annotationpic1_image:
                    imageurlpos = 0;
                    break;
                case R.id.listitem_profile_annotationpic2_image:
                    imageurlpos = 1;
                    break;
                case R.id.listitem_profile_annotationpic3_image:
                    imageurlpos = 2;
                    break;
            }
            FullscreenWorldannotationWrapper.loadWorldAnnotation(worldAnnotationTag.worldAnnotation, imageurlpos);
        }
    };

    public static OnClickListener openFullScreenWorldAnnotationOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View imgv) {
            // Here the tag is the item's TagViewHolder, whose worldAnnotationTag supplies the
            // annotation; no start picture is passed.
            final TagViewHolder tag = (TagViewHolder) imgv.getTag();
            //open this worldannotation in the FullscreenWorldAnnotation Wrapper
            FullscreenWorldannotationWrapper.loadWorldAnnotation(tag.worldAnnotationTag.worldAnnotation);
        }
    };

    /**
     * Closes any open fullscreen annotation first, so the profile is not hidden behind it. The
     * current activity must be a ZalneroMainActivity.
     */
    public static OnClickListener profilePictureClickListenerTaggedByUsernickname = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final UserNickname usernickname = (UserNickname) v.getTag();
            FullscreenWorldannotationWrapper.closeOpenedFullscreenWorldAnnotation();
            // The cast throws ClassCastException when another activity is current.
            final UserProfileView userProfileView = ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getUserProfileView();
            userProfileView.setUserNickname(usernickname);
            userProfileView.popupUserProfileView();
        }
    };

    public static OnClickListener inviteClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The view's context must itself be an Activity for this cast to hold.
            InviteDialog.showAskInviteFriends((Activity) v.getContext());
        }
    };

    public static OnClickListener posterNameOnClickListenerTaggedByUserNickName = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final TextView semitransparenttext = (TextView) v;
            // OR-ing in UNDERLINE_TEXT_FLAG underlines the name at once as tap feedback and keeps
            // the other paint flags.
            semitransparenttext.setPaintFlags(semitransparenttext.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            FullscreenWorldannotationWrapper.closeOpenedFullscreenWorldAnnotation();

            final UserNickname usernickname = (UserNickname) v.getTag();
            final UserProfileView userProfileView = ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getUserProfileView();

            userProfileView.setUserNickname(usernickname);
            userProfileView.popupUserProfileView();
            //undo the underline text view after a short period of time
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // AND with the complement clears only the underline bit, 100 ms later, leaving
                    // the other flags unchanged.
                    semitransparenttext.setPaintFlags(semitransparenttext.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                }
            }, 100);
        }
    };

    /**
     * Makes the ZalneroMainActivity swipe left.
     */
    public static OnClickListener swipeLeftListener = new OnClickListener() {
        @Override
        public void onClick(final View arg0) {
            ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).swipeLeft();
        }
    };

    /**
     * Opens or closes the sliding menu of the current ZalneroMainActivity, depending on its
     * present state.
     */
    public static OnClickListener toggleMenuListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getMenu().slidingMenu.toggle();
        }
    };
}
