/*
 * Builds and shows a fullscreen dialog for one world annotation: its picture pager, poster name
 * and picture, body text, tags, comment counter, date and location line, and a row of pin, unpin,
 * share, map and score controls. The constructor stores the annotation and the tapped picture
 * index, caches the signed-in user's nickname in a static field, and calls showDialog. showDialog
 * inflates the layout and binds the views, then runs setContent for the read-only content and
 * setControls for the buttons. Which buttons appear, and how they are sized, depends on whether a
 * user is signed in and whether that user posted the annotation. Rating goes through
 * addRateAction, which appends a RateAction locally, refreshes the counter and score, and hands
 * the service call to an AspectJ around-closure. Event-bus handlers keep the view in step with
 * updates and savings changes for the same guid, and a nested PagerAdapter renders one page per
 * picture URL.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.github.amlcurran.showcaseview.ShotStateStore;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.RevealFragmentPagerAdapter;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.customisations.views.LoadingImageView;
import com.zalnero.android.customisations.views.UninterceptableViewPager;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.locationscanners.ClientLocationScanResult;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.android.views.events.RequestRemoveAnnotationFromUserSavings;
import com.zalnero.android.views.events.UpdatedWorldAnnotation;
import com.zalnero.android.views.profiles.UserProfileView;
import com.zalnero.android.views.share.outbound.ShareDialog;
import com.zalnero.android.views.utils.CommonListener;
import com.zalnero.android.views.utils.RoundNumbers;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.RGUID;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.place.utils.DistanceUtils;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.RateAction;
import com.zalnero.worldannotation.WorldAnnotation;
import com.viewpagerindicator.CirclePageIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import devicecustomizations.CustomImageLoaderConfig;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Shows a WorldAnnotation in a fullscreen dialog.
 */
public class FullScreenWorldAnnotation {
    /**
     * Resources of the application context, used by setControls for the colours of the score pie.
     */
    Resources res = MainApplication.getAppContext().getResources();
    /**
     * Handler on the main looper; background callbacks post through it so that view changes happen
     * on the UI thread, and it also carries the delayed showcase step and the delayed pie swap.
     */
    static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Value recorded for a fullscreen_seconds rate action in addRateAction, also used when setting
     * the score text in setControls.
     */
    private final int defaultRateWatchedValue = 10;
    /**
     * Annotation being shown; replaced by onEventBackgroundThread when an update with the same
     * guid arrives. The button listeners in setControls read it at click time, so they act on the
     * latest copy.
     */
    private WorldAnnotation currentWa;
    /**
     * Created in showDialog; every view field below is looked up from this dialog, so they stay
     * null until showDialog runs.
     */
    private ExtendedDialog dialog = null;
    CircleImageView profilePicture;
    UninterceptableViewPager mViewPager;
    CirclePageIndicator mIndicator;
    TextView postername;
    TextView annotationBody;
    TextView annotationDate;
    TextView annotationLocation;
    ImageButton pinButton;
    ImageButton shareButton;
    ImageButton unPinButton;
    ImageButton gotoMap;
    ImageButton header_fullscreen_left_button;
    ImageView favoriteIcon;
    /**
     * Pie view showing the annotation's score; for a viewer who has not yet watched the
     * annotation, its fill animation also acts as a watch timer.
     */
    ProgressPieView rate;

    /**
     * We cache the Current UserNickname in RAM to not have to look him up all the time.
     */
    static UserNickname currentUserNickname = null;

    /**
     * Index of the picture tapped to open the dialog; setContent passes it to setCurrentItem on
     * both the pager and the indicator.
     */
    int clickedPicture = 0;
    public RelativeLayout popup_worldannotation_header;
    public TextView headerTitle;
    private ImageView tagIcon;
    TagGroup tagGroup;
    ImageView commentCounterImage;
    TextView commentCounterText;
    /**
     * Last known device location, shared by all instances and written from the executor task
     * started in the constructor. setContent reads whatever value is present when it runs, which
     * can be null or an earlier result; with null, no distance is shown.
     */
    static ClientLocationScanResult currentLocationScanResult;
/**
 * Build up the content of the big popup at the center of the screen in 'setContent'
 * */

    protected FullScreenWorldAnnotation(WorldAnnotation worldAnnotation, int indexInPictureUrlsList) {

        // The annotation and picture index must be stored before showDialog, because setContent
        // and setControls read them while building the views.
        this.currentWa = worldAnnotation;
        // Fetches the last location off the UI thread; the result is only stored in the static
        // field and is not pushed to the views afterwards.
        MainApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                currentLocationScanResult = RevealPlaceAndLocationService.getLastLocation(true).location;
            }
        });

        this.clickedPicture = indexInPictureUrlsList;

        // If user data is not loaded yet, the exception is printed and currentUserNickname keeps
        // whatever an earlier instance stored, initially null. A null nickname selects the
        // signed-out layout in setControls.
        UserData ud = null;
        try {
            ud = AndroidZalneroAPIHelper.getUserData();
        } catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
            e.printStackTrace();
        }

        if (ud != null) {
            currentUserNickname = ud.userNickName;
        }

        // The constructor shows the dialog right away, so creating an instance is enough to open
        // it.
        showDialog();
    }

    public WorldAnnotation getCurrentWorldAnnotation() {
        return currentWa;
    }

    /**
     * Order matters here: setContentView must precede the findViewById calls, and setContent and
     * setControls need every view field bound. The comment renderer is wired next, the showcase
     * hint is scheduled, and show comes last.
     */
    private void showDialog() {

        CommentRenderer commentRenderer = new CommentRenderer();

        // The CommentRenderer is created first so it can be passed to the dialog; it is later
        // configured with that same dialog in setProperties.
        dialog = new ExtendedDialog(MainApplication.getCurrentActivityAppContext(), R.style.ZalneroFullscreenDialogStyle, this, commentRenderer);

        dialog.getWindow().setWindowAnimations(
                android.R.anim.slide_in_left);


        dialog.setCancelable(true);


        dialog.setContentView(R.layout.popup_worldannotation);
        // Registers this object on the application event bus, so that onEventBackgroundThread and
        // onEventMainThread receive deliveries.
        MainApplication.eventbus.register(this);


        popup_worldannotation_header = (RelativeLayout) dialog.findViewById(R.id.popup_worldannotation_header);

        header_fullscreen_left_button = (ImageButton) dialog.findViewById(R.id.header_fullscreen_left_button);
        headerTitle = (TextView) dialog.findViewById(R.id.header_fullscreen_textview);
        // The header's left button closes the dialog through closelistener.
        header_fullscreen_left_button.setOnClickListener(closelistener);

        favoriteIcon = (ImageView) dialog.findViewById(R.id.popup_worldannotation_favoriteicon_image);

        // The favourite marker is only ever made visible here; an annotation that is not saved
        // keeps the layout's default visibility.
        if (currentWa.isSavedByYou()) {
            favoriteIcon.setVisibility(View.VISIBLE);
        }

        postername = (TextView) dialog.findViewById(R.id.popup_worldannotation_postername_textview);
        annotationDate = (TextView) dialog.findViewById(R.id.popup_worldannotation_annotationdate_textview);
        annotationBody = (TextView) dialog.findViewById(R.id.popup_worldannotation_annotationbody_text);
        annotationLocation = (TextView) dialog.findViewById(R.id.popup_worldannotation_posterlocation_textview);
        final ImageButton overflowMenu = (ImageButton) dialog.findViewById(R.id.popup_worldannotation_dropdown_imagebutton);
        // The overflow button gets its listener from a WaDropDown built with the annotation object
        // held at open time.
        overflowMenu.setOnClickListener(new WaDropDown(currentWa).getListener());

        mViewPager = (UninterceptableViewPager) dialog.findViewById(R.id.popup_worldannotation_view_pager);
        mIndicator = (CirclePageIndicator) dialog.findViewById(R.id.popup_worldannotation_view_pagerindicator);

        tagIcon = (ImageView) dialog.findViewById(R.id.popup_worldannotation_tagicon_imageview);
        tagGroup = (TagGroup) dialog.findViewById(R.id.popup_worldannotation_tag_group);

        commentCounterImage = (ImageView) dialog.findViewById(R.id.popup_worldannotation_commentcounter_imageview);
        commentCounterText = (TextView) dialog.findViewById(R.id.popup_worldannotation_commentcounter_textview);

        pinButton = (ImageButton) dialog.findViewById(R.id.popup_worldannotation_addtosavings_button);
        shareButton = (ImageButton) dialog.findViewById(R.id.popup_worldannotation_share_button);
        unPinButton = (ImageButton) dialog.findViewById(R.id.popup_worldannotation_unpin_button);

        profilePicture = (CircleImageView) dialog.findViewById(R.id.popup_worldannotation_profilepicture_imageview);
        gotoMap = (ImageButton) dialog.findViewById(R.id.popup_worldannotation_gotomap_button);
        rate = (ProgressPieView) dialog.findViewById(R.id.popup_worldannotation_progresspieview);

        setContent();
        setControls();


        // The comment renderer is registered on the bus and configured only after the views are
        // filled. It then builds its input row and loads the comments.
        MainApplication.eventbus.register(commentRenderer);
        commentRenderer.setProperties(dialog, currentUserNickname, this);
        commentRenderer.buildCommentInput();
        commentRenderer.loadComments();

        // Once the dialog is shown, waits 400 ms and then shows a one-time showcase pointing at
        // the pin button. This only happens when the hasAndroid4 flag is set and the pin button is
        // visible. The single-shot id checked in ShotStateStore keeps the showcase from
        // reappearing, and any failure is printed and ignored.
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (MainApplication.hasAndroid4) {
                                if ((pinButton != null) && pinButton.getVisibility() == View.VISIBLE) {
                                    if (!ShotStateStore.hasSingleShot(MainApplication.getCurrentActivityAppContext(), 4015234L)) {
                                        ShowcaseView mFullscreenButtonsShowcaseView = new ShowcaseView.Builder(MainApplication.getCurrentActivityAppContext(), true)
                                                .setContentTitle(R.string.showcase_fullscreenButtons_title)
                                                .setStyle(R.style.CustomShowcaseTheme)
                                                .setContentText(R.string.showcase_fullscreenButtons_text)
                                                .setTarget(new ViewTarget(pinButton))
                                                .singleShot(4015234L)
                                                .setDialogAsRootView((Dialog) dialog).build();
                                    }
                                }
                            }
                        } catch (Exception s) {
                            s.printStackTrace();
                        }
                    }
                }, 400);

            }
        });

        // Shown only after content, controls, comments and listeners are all in place.
        dialog.show();

    }

    /*** add a rate action of the given type (with its default value) to the WA */

    private static JoinPoint.StaticPart rateJoinPoint;

    /**
     * Records one rate action of the given type on the current annotation. Only published
     * annotations can be rated, and the type picks a fixed value: fullscreen_seconds 10,
     * opened_map 5, pinned 50, commented 20, opened_wa 1. Any other type, or an unpublished
     * annotation, throws inside the try, so the stack trace is printed and nothing is recorded or
     * sent.
     */
    public void addRateAction(String rateActionType) {
        {
            try {

                if (!currentWa.isPublished()) {
                    throw new Exception("only finally published WAs are allowed to be rated");
                }

                // calculate the default value
                String newRAValue = null;
                if (rateActionType.equals("fullscreen_seconds")) {
                    newRAValue = Integer.toString(defaultRateWatchedValue);
                } else if (rateActionType.equals("opened_map")) {
                    newRAValue = Integer.toString(5);
                } else if (rateActionType.equals("pinned")) {
                    newRAValue = Integer.toString(50);
                } else if (rateActionType.equals("commented")) {
                    newRAValue = Integer.toString(20);
                } else if (rateActionType.equals("opened_wa")) {
                    newRAValue = Integer.toString(1);
                } else
                    throw new Exception("invalid rat eaction:" + rateActionType);

                // The action gets a fresh guid and the current time, and is linked to the
                // annotation through the annotation's guid.
                RateAction rateAction = new RateAction();
                rateAction.guid = RGUID.generateNew().toString();
                rateAction.worldAnnotationGuid = currentWa.guid;
                rateAction.action = rateActionType;
                rateAction.value = newRAValue;
                rateAction.date = new Date();
                // The list is created lazily. The pin and map listeners only rate when this list
                // already exists.
                if (currentWa.myRateActions == null) {
                    currentWa.myRateActions = new ArrayList<>(1);
                }
                currentWa.myRateActions.add(rateAction);
                // Refreshes the comment counter and score views from the annotation right after
                // the local change.
                invalidateWorldAnnotationData();

                // the service call is run through the aspect that ensures background execution
                JoinPoint jp = Factory.makeJP(rateJoinPoint, this, null, rateAction);
                // The join point pairs the static descriptor built in ajc$preClinit with this
                // instance and the action. The closure carries this, the action and the join
                // point, and its run passes them to rateWorldAnnotationByViewTimeBody, which sends
                // the action through WorldAnnotationContentProviderService.
                AEnsureWorldAnnotationContentProviderBackground.aspectOf().ensurebackgroundexecution(new RateWorldAnnotationClosure(new Object[]{this, rateAction, jp}).linkClosureAndJoinPoint(4096));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // uses the wa update event for reflecting wa updates in the ui
    public void onEventBackgroundThread(UpdatedWorldAnnotation event) {
        try {
            // An update for any other annotation guid is dropped: the thrown exception is caught
            // and logged as a warning.
            if (!event.updatedWorldAnnotation.guid.equals(currentWa.guid)) {
                throw new Exception("!event.updatedWorldAnnotation.guid.equals(worldAnnotation.guid) failed");
            }
            // This handler runs on a bus background thread, so only the field is swapped here and
            // the view refresh is posted to the main handler.
            currentWa = event.updatedWorldAnnotation;
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    invalidateWorldAnnotationData();
                }
            });
        } catch (Exception e) {
            Log.w(this.toString(), e.getMessage());
        }
    }

    /**
     * When the annotation shown here is added to the user's savings, swaps the pin button for the
     * unpin button; events for other guids are printed and ignored. The pin button's own click
     * posts this event, so this handler also fires after a local pin and applies the same swap.
     */
    public void onEventMainThread(AnnotationAddedToUserSavings event) {
        try {
            if (!currentWa.guid.equals(event.addedAnnotation.guid)) {
                throw new Exception("this.worldAnnotation.guid.equals(event.addedAnnotation.guid) failed");
            }
            pinButton.setVisibility(View.GONE);
            unPinButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Refreshes the comment counter and score text from currentWa. One comment uses the
     * one_comment string, zero or a negative count hides both counter views, and more than one
     * uses n_comments; for example, a count of 3 formats n_comments with 3. Must run on the main
     * thread because it touches views.
     */
    private void invalidateWorldAnnotationData() {
        if (currentWa.commentCount == 1) {
            commentCounterText.setText(String.format(MainApplication.getAppContext().getResources().getString(R.string.one_comment), currentWa.commentCount));
            commentCounterImage.setVisibility(View.VISIBLE);
            commentCounterText.setVisibility(View.VISIBLE);
        } else if (currentWa.commentCount <= 0) {
            commentCounterImage.setVisibility(View.GONE);
            commentCounterText.setVisibility(View.GONE);
        } else if (currentWa.commentCount > 1) {
            commentCounterText.setText(String.format(MainApplication.getAppContext().getResources().getString(R.string.n_comments), currentWa.commentCount));
            commentCounterImage.setVisibility(View.VISIBLE);
            commentCounterText.setVisibility(View.VISIBLE);
        }

        rate.setText(RoundNumbers.coolFormat(currentWa.score, 0));
    }

    /**
     * Body run by RateWorldAnnotationClosure; it forwards the action to
     * WorldAnnotationContentProviderService.rateWorldAnnotationByViewTime.
     */
    static final void rateWorldAnnotationByViewTimeBody(FullScreenWorldAnnotation sf, RateAction rateAction, JoinPoint jp) {
        WorldAnnotationContentProviderService.rateWorldAnnotationByViewTime(rateAction);
    }

    /**
     * setContent: Builds the content of the Fullscreen Popup based on the information submitted upon click
     * */

    private void setContent() {

        // ratio between pager height and screen height
        float a = 0.5f;

        // With at least one picture, the pager height is set to half the display height; for
        // example, a 1920 px tall display gives 960 px. Without pictures, both the pager and the
        // indicator are hidden.
        if (currentWa.getPictureUrls().size() > 0) {
            // Set The Viewpager Height to 50% Screenheight
            ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
            params.height = (int) ((ViewHelpers.getDisplaySize().y) * a);
            mViewPager.setLayoutParams(params);

        } else {
            mViewPager.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
        }

        // A single picture needs no page indicator, so the indicator is hidden as well.
        if (currentWa.getPictureUrls().size() == 1) {
            mIndicator.setVisibility(View.GONE);
        }


        // The nickname is stored as the view tag because the shared poster-name listener reads the
        // user from that tag. A null nickname shows the unknown_poster text instead.
        postername.setTag(currentWa.annotatingUserNickName);
        postername.setOnClickListener(CommonListener.posterNameOnClickListenerTaggedByUserNickName);

        if (currentWa.annotatingUserNickName != null) {
            postername.setText(currentWa.annotatingUserNickName.nickName);
        } else {
            postername.setText(R.string.unknown_poster);
        }

        // An empty body hides the body view rather than leaving a blank line; annotationBody must
        // be non-null here, since length() is called on it.
        if (currentWa.annotationBody.length() != 0) {
            annotationBody.setText(currentWa.annotationBody);
        } else {
            annotationBody.setVisibility(View.GONE);
        }

        // Tags are shown only when the list is non-null and non-empty, and the tag icon follows
        // the tag group's visibility.
        if (currentWa.tags == null || currentWa.tags.isEmpty()) {
            tagGroup.setVisibility(View.GONE);
            tagIcon.setVisibility(View.GONE);
        } else {
            List<String> tags = Tag.convertWorldAnnotationHashTagsToStringList(currentWa);
            tagGroup.setTags(tags);
            tagGroup.setVisibility(View.VISIBLE);
            tagIcon.setVisibility(View.VISIBLE);
        }

        // Uses the same strings as invalidateWorldAnnotationData, but a zero count leaves the
        // layout's default visibility instead of hiding the views.
        if (currentWa.commentCount > 0) {
            commentCounterImage.setVisibility(View.VISIBLE);
            commentCounterText.setVisibility(View.VISIBLE);
            if (currentWa.commentCount == 1) {
                commentCounterText.setText(String.format(MainApplication.getAppContext().getResources().getString(R.string.one_comment), currentWa.commentCount));
            } else {
                commentCounterText.setText(String.format(MainApplication.getAppContext().getResources().getString(R.string.n_comments), currentWa.commentCount));
            }
        }

        String headerLine = "";
        String waLocationDetails = "";
        // A missing localCreationDate leaves the date part of the header empty.
        String locationCreationDate = currentWa.localCreationDate != null ? new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(currentWa.localCreationDate) : "";

        // The header gets a leading space followed by the formatted date, or just the space when
        // no creation date is set.
        headerLine = headerLine + " " + locationCreationDate;

        // if WA has a location and that has a label attached, show the Label
        String bracketsOpen = "";
        // The brackets stay empty unless a place name exists, so the distance is only wrapped in
        // parentheses when it follows a name.
        String bracketsClose = "";
        // A non-empty place name becomes @name in both the location line and the header. For
        // example, the name Cafe with a distance string of 2 km gives @Cafe (2 km away); without a
        // name the line is just 2 km away. Here, away is the R.string.away text.
        if (currentWa.placeOrHappening != null && currentWa.placeOrHappening.usedName != null && !currentWa.placeOrHappening.usedName.equals("")) {
            waLocationDetails = waLocationDetails + "@" + currentWa.placeOrHappening.usedName;
            bracketsOpen = " (";
            bracketsClose = ")";
            headerLine = headerLine + " " + waLocationDetails +  " ";
        }
        // if current location and WA has location:
        // calculate the distance between the WA location and the location of the user

        if (currentLocationScanResult != null && currentWa.position != null) {
            DistanceUtils.FuzzifiedDistance distance;
            // fuzzyDistanceTo returns a FuzzifiedDistance whose distanceString is appended along
            // with the away text. Nothing is added when either location is missing.
            distance = DistanceUtils.fuzzyDistanceTo(currentWa.position, currentLocationScanResult.currentlocation);
            waLocationDetails = waLocationDetails + bracketsOpen + distance.distanceString + " " + MainApplication.getAppContext().getString(R.string.away) + bracketsClose;
        }

        headerTitle.setText(headerLine);
        annotationLocation.setText(waLocationDetails);

        // The date view text comes from formatDistance on MainApplication.mBrivaDexFormatter; with
        // no creation date, the view keeps its layout text.
        if (currentWa.localCreationDate != null) {
            annotationDate.setText(MainApplication.mBrivaDexFormatter.formatDistance(currentWa.localCreationDate));
        }

        if (currentWa.placeOrHappening != null) {
            String usedName = currentWa.placeOrHappening.usedName;
        }


        // The adapter gets the annotation's URL list and the annotation itself, and both the pager
        // and the indicator start on the tapped picture.
        if (currentWa.getPictureUrls().size() > 0) {

            WorldannotationPicturesPagerAdapter mAdapter = new WorldannotationPicturesPagerAdapter(currentWa.getPictureUrls(), currentWa);
            mViewPager.setAdapter(mAdapter);
            mIndicator.setViewPager(mViewPager);
            mIndicator.setSnap(true);
            mViewPager.setCurrentItem(clickedPicture);
            mIndicator.setCurrentItem(clickedPicture);

            mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                }
            });
        }

    }

    /**
     * Configures the action row according to who is viewing, in one of three cases. With no
     * signed-in nickname, everything but share and the profile picture is hidden and the row is
     * sized for ratio 5. A signed-in user who did not post the annotation, or any signed-in user
     * when the poster is unknown, records opened_wa and gets the full row at ratio 6. The poster
     * gets the same row without rating. The method then loads the profile picture and installs the
     * button listeners.
     */
    private void setControls() {

        // prepare
        rate.setProgressFillType(0);
        // Stroke width is 1.5 scaled by the view's display density; for example, 3 px at density
        // 2.
        rate.setStrokeWidthInPx(1.5f * rate.mDisplayMetrics.density);
        rate.setTextColor(res.getColor(R.color.zalnero_lightblack));
        rate.setTextSize(24);

        // Signed-out case: the spacers next to the hidden controls are removed too, and the
        // profile picture and location are made non-clickable.
        if (currentUserNickname == null) {
            pinButton.setVisibility(View.GONE);
            View v = dialog.findViewById(R.id.spacer_start);
            v.setVisibility(View.GONE);
            v = dialog.findViewById(R.id.spacer_image);
            v.setVisibility(View.GONE);
            unPinButton.setVisibility(View.GONE);
            v = dialog.findViewById(R.id.spacer_pin);
            v.setVisibility(View.GONE);
            rate.setVisibility(View.GONE);
            v = dialog.findViewById(R.id.spacer_progress);
            v.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            gotoMap.setVisibility(View.GONE);
            v = dialog.findViewById(R.id.spacer_gotomap);
            v.setVisibility(View.GONE);
            profilePicture.setClickable(false);
            annotationLocation.setClickable(false);

            // Ratio 5 divides the display width into fifths: on a 1080 px wide screen each control
            // is 216 px with 13 px side margins. Sizes are set even for hidden controls. The
            // profile picture is passed as first, so its left margin is left untouched.
            setButtonSize(pinButton, 5);
            setButtonSize(unPinButton, 5);
            setViewSize(rate, 5);
            setButtonSize(shareButton, 5);
            setButtonSize(gotoMap, 5);
            setImageViewSize(profilePicture, 5, true);



        } else if (currentUserNickname != null && (currentWa.annotatingUserNickName == null || !currentUserNickname.uniqueNickName.equals(currentWa.annotatingUserNickName.uniqueNickName))) {
            // else, I am a normal user
            addRateAction("opened_wa");

            // This branch has already recorded an opened_wa action, so each dialog opening by a
            // non-poster adds one.
            shareButton.setVisibility(View.VISIBLE);

            gotoMap.setVisibility(View.VISIBLE);
            rate.setVisibility(View.VISIBLE);
            profilePicture.setClickable(true);
            annotationLocation.setClickable(true);


            // Exactly one of pin and unpin is visible, chosen by the annotation's saved state.
            if (currentWa.isSavedByYou()) {
                pinButton.setVisibility(View.GONE);
                unPinButton.setVisibility(View.VISIBLE);
            } else {
                pinButton.setVisibility(View.VISIBLE);
                unPinButton.setVisibility(View.GONE);
            }

            // Already watched: the pie is drawn as a complete pink ring with a transparent fill,
            // ends showing the score as text, and is not animated.
            if (currentWa.isWatchedByMe()) {
                rate.setText(RoundNumbers.coolFormat(currentWa.score + 10, 0));
                rate.setProgress(100);
                rate.setProgressColor(Color.TRANSPARENT);
                rate.setStrokeColor(res.getColor(R.color.zalnero_pink));
                rate.setText(RoundNumbers.coolFormat(currentWa.score, 0));
            } else {

                // Not yet watched: the pie starts empty with a people icon and no text, then
                // animateProgressFill fills it at animation speed 50. On completion it records
                // fullscreen_seconds and, one second later, swaps the icon for the score text
                // inside a pink ring.
                rate.setProgressColor(res.getColor(R.color.zalnero_pink));
                rate.setProgress(0);
                rate.setAnimationSpeed(50);
                rate.setImageResource(R.drawable.ic_action_people);
                rate.setShowImage(true);
                rate.setShowText(false);
                rate.setStrokeColor(res.getColor(R.color.zalnero_gray));
                rate.setOnProgressListener(new ProgressPieView.OnProgressListener() {


                    @Override
                    public void onProgressChanged(int proceeded, int total) {

                    }

                    @Override
                    public void onProgressCompleted() {

                        // in full screen mode, rate the fact that the user has watched the annotation
                        addRateAction("fullscreen_seconds");

                        // The delay keeps the finished pie visible for one second before the score
                        // text replaces the icon.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rate.setShowImage(false);
                                rate.setShowText(true);
                                rate.setProgressColor(Color.TRANSPARENT);
                                rate.setStrokeColor(res.getColor(R.color.zalnero_pink));

                            }
                        }, 1000);

                    }
                });
                rate.animateProgressFill();

            }
            // Ratio 6 gives six slots: on a 1080 px wide screen each control is 180 px with 7 px
            // side margins, and the profile picture gets both margins.
            setButtonSize(pinButton, 6);
            setButtonSize(unPinButton, 6);
            setViewSize(rate, 6);
            setButtonSize(shareButton, 6);
            setButtonSize(gotoMap, 6);
            setImageViewSize(profilePicture, 6, false);

        }
        // if current user has posted the WA
        else if (currentUserNickname != null && currentUserNickname.uniqueNickName.equals(currentWa.annotatingUserNickName.uniqueNickName)) {

            // Poster case: reached only when the nickname is set and the poster's nickname is
            // non-null and matches, because a null poster nickname already went to the previous
            // branch. No rate action is recorded, and the pie is shown full with the score.
            rate.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            gotoMap.setVisibility(View.VISIBLE);
            profilePicture.setClickable(true);
            annotationLocation.setClickable(true);


            if (currentWa.isSavedByYou()) {
                pinButton.setVisibility(View.GONE);
                unPinButton.setVisibility(View.VISIBLE);
            } else {
                pinButton.setVisibility(View.VISIBLE);
                unPinButton.setVisibility(View.GONE);
            }

            rate.setText(RoundNumbers.coolFormat(currentWa.score + defaultRateWatchedValue, 0));
            rate.setProgress(100);
            rate.setProgressColor(Color.TRANSPARENT);
            rate.setStrokeColor(res.getColor(R.color.zalnero_pink));
            rate.setText(RoundNumbers.coolFormat(currentWa.score, 0));
            setButtonSize(pinButton, 6);
            setButtonSize(unPinButton, 6);
            setViewSize(rate, 6);
            setButtonSize(shareButton, 6);
            setButtonSize(gotoMap, 6);
            setImageViewSize(profilePicture, 6, false);

        }


        // The profile picture URL is resolved through the user API; on a ConnectException the
        // trace is printed and no image load is started.
        try {
            String imageurl = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(currentWa.annotatingUserNickName);
            PictureDownloader.getImageLoader().displayImage(imageurl, profilePicture, CustomImageLoaderConfig.getProfilePictureDisplayImageOptions());

        } catch (ConnectException e) {
            e.printStackTrace();

        }
        // The nickname is stored as the tag so that the shared profile-picture listener can read
        // it on click.
        profilePicture.setTag(currentWa.annotatingUserNickName);
        profilePicture.setOnClickListener(CommonListener.profilePictureClickListenerTaggedByUsernickname);

        // Unpin posts a removal request from the executor and updates the buttons at once, without
        // waiting for any result. The favourite marker becomes INVISIBLE, so it keeps its space in
        // the layout.
        unPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RequestRemoveAnnotationFromUserSavings rq = new RequestRemoveAnnotationFromUserSavings();
                rq.removedAnnotation = currentWa;
                MainApplication.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.eventbus.post(rq);
                    }
                });
                unPinButton.setVisibility(View.GONE);
                pinButton.setVisibility(View.VISIBLE);

                favoriteIcon.setVisibility(View.INVISIBLE);
            }
        });

        // Pin records a pinned action only when the annotation already has a rate-action list, has
        // not been rated pinned by this user, and the viewer is not the poster. It then posts the
        // saved event from the executor, shows a toast through the main handler and swaps the
        // buttons.
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (currentWa.myRateActions != null && !currentWa.isRatedByMeWithAction("pinned") && !(currentWa.annotatingUserNickName.uniqueNickName.equals(currentUserNickname.uniqueNickName))) {
                    addRateAction("pinned");
                }

                final AnnotationAddedToUserSavings addedanno = new AnnotationAddedToUserSavings();
                addedanno.addedAnnotation = currentWa;

                MainApplication.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.eventbus.post(addedanno);
                    }
                });

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.pin_stapp, Toast.LENGTH_SHORT).show();
                    }
                });

                unPinButton.setVisibility(View.VISIBLE);
                pinButton.setVisibility(View.GONE);
                favoriteIcon.setVisibility(View.VISIBLE);
            }
        });

        // Share calls the authorisation checker's hasAnyRole for an authenticated user or client,
        // then opens the share dialog for the current annotation and nickname.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_USER, AuthorisationTypes.AUTHENTICATED_CLIENT});
                ShareDialog.share(currentWa, currentUserNickname);
            }
        });
        // Map records opened_map under the same conditions as pin and closes the user profile view
        // if it is visible. It then switches the main activity's pager to page 2, shows this
        // annotation on the map view and closes this dialog.
        gotoMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (currentWa.myRateActions != null && !currentWa.isRatedByMeWithAction("opened_map") && !(currentWa.annotatingUserNickName.uniqueNickName.equals(currentUserNickname.uniqueNickName))) {
                        addRateAction("opened_map");
                    }

                    // Assumes the current activity is ZalneroMainActivity. Any failure is printed
                    // and the dialog stays open.
                    UserProfileView userProfile = ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getUserProfileView();
                    if (userProfile.isVisible()){
                        userProfile.close();
                    }

                    ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getmViewPager().setCurrentItem(2);
                    RevealFragmentPagerAdapter.getMapView().showSingleStappOnMap(currentWa);
                    close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Sizes a button to a 1/ratio share of the display width and spaces it, using integer
     * division. size = width / ratio, and margin = (width / (ratio - 1) - size) / (ratio - 1). For
     * width 1080 and ratio 6: size 180, margin (216 - 180) / 5 = 7. Ratio must be above 1, or the
     * margin step divides by zero. Only minimum sizes are set, and the existing layout params are
     * cast to MarginLayoutParams.
     */
    private static void setButtonSize(ImageButton button, int ratio_button_screensize) {
        int sizeOfButtonHeight = ViewHelpers.getDisplaySize().x / ratio_button_screensize;
        button.setMinimumHeight(sizeOfButtonHeight);
        button.setMinimumWidth(sizeOfButtonHeight);
        int space_per_spacer = (((ViewHelpers.getDisplaySize().x / (ratio_button_screensize - 1)) - sizeOfButtonHeight) / (ratio_button_screensize - 1));
        ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin = space_per_spacer;
        ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).rightMargin = space_per_spacer;
    }

    /**
     * Same arithmetic as setButtonSize, but it fixes the layout width and height instead of
     * setting minimums; for example, ratio 5 on a 1080 px screen gives 216 px with 13 px margins.
     */
    private static void setViewSize(View view, int ratio_button_screensize) {
        int sizeOfButtonHeight = ViewHelpers.getDisplaySize().x / ratio_button_screensize;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = sizeOfButtonHeight;
        params.width = sizeOfButtonHeight;
        view.setLayoutParams(params);
        int space_per_spacer = (((ViewHelpers.getDisplaySize().x / (ratio_button_screensize - 1)) - sizeOfButtonHeight) / (ratio_button_screensize - 1));
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = space_per_spacer;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = space_per_spacer;

    }

    /**
     * Same sizing as setViewSize, with the image cropped to fill the square. When isFirst is true,
     * only the right margin is written.
     */
    private static void setImageViewSize(ImageView imageView, int ratio_button_screensize, boolean isFirst) {
        int sizeOfButtonHeight = ViewHelpers.getDisplaySize().x / ratio_button_screensize;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = sizeOfButtonHeight;
        params.width = sizeOfButtonHeight;
        imageView.setLayoutParams(params);
        int space_per_spacer = (((ViewHelpers.getDisplaySize().x / (ratio_button_screensize - 1)) - sizeOfButtonHeight) / (ratio_button_screensize - 1));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (!isFirst)
            ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).leftMargin = space_per_spacer;
        ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).rightMargin = space_per_spacer;
    }

    private View.OnClickListener closelistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };

    /**
     * Dismisses the dialog; used by the header button and after the map button switches pages.
     */
    protected void close() {
        dialog.dismiss();
    }

    /**
     * Creates one page per picture URL; each page is a RelativeLayout holding a LoadingImageView
     * that fills it.
     */
    static class WorldannotationPicturesPagerAdapter extends PagerAdapter {
        List<String> urls;
        WorldAnnotation worldAnnotation;


        /**
         * Holds the URL list given by setContent, plus the annotation that is passed on when a
         * picture is opened fullscreen.
         */
        public WorldannotationPicturesPagerAdapter(List<String> urls, WorldAnnotation worldAnnotation) {
            super();
            this.urls = urls;
            this.worldAnnotation = worldAnnotation;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            RelativeLayout relativeLayout = new RelativeLayout(container.getContext());
            final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);


            final int internalPosition = position;

            LoadingImageView imageView = new LoadingImageView(container.getContext());
            // The URL is stored as the view tag so that the refresh button reloads exactly this
            // picture through the image loader it is handed.
            imageView.setTag(urls.get(internalPosition));
            imageView.setRefreshButtonClickedListner(new LoadingImageView.RefreshButtonClickedListner() {
                @Override
                public void onRefreshButtonClicked(LoadingImageView loadingImageView, ImageLoader imgloader) {

                    imgloader.displayImage((String) loadingImageView.getTag(), loadingImageView);
                }
            });
            PictureDownloader.getImageLoader().displayImage(urls.get(internalPosition), imageView);
            // Tapping a picture opens FullscreenImage at this position over the whole URL list. It
            // passes the signed-in user's unique nickname, read at tap time, or null when no one
            // is signed in.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String userUUID = null;
                    if (currentUserNickname != null) {
                        userUUID = currentUserNickname.uniqueNickName;
                    }
                    FullscreenImage.popupFullScreenImage(urls, internalPosition, "", worldAnnotation, userUUID);
                }
            });
            imageView.setLayoutParams(lp);
            relativeLayout.addView(imageView);

            // The page is added to the container before the loading indicator is attached. The
            // page itself is returned as the key object, which isViewFromObject compares by
            // identity.
            container.addView(relativeLayout, rlp);
            imageView.addLoadingIndicatorParentRealtiveLayout(PictureDownloader.getImageLoader());

            return relativeLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as the key object.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    static {
        // Builds rateJoinPoint when the class loads, before any addRateAction call can use it.
        ajc$preClinit();
    }

    /**
     * Creates the static join-point descriptor for the rateWorldAnnotationByViewTime call, tagged
     * with this source file and class. addRateAction combines it with the instance and the action
     * into a JoinPoint.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("FullScreenWorldAnnotation.java", FullScreenWorldAnnotation.class);
        rateJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "rateWorldAnnotationByViewTime", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.worldannotation.RateAction", "rateAction", "", "void"), 838);
    }

}
