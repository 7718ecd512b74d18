/*
 * Builds the left sliding navigation menu of the main activity and wires each of its buttons. The
 * constructor takes the activity's SlidingMenu, sets its mode and listeners, picks a behind offset
 * from the screen size class, then inflates the menu layout and attaches click handlers. The
 * explore, profile and map buttons switch the activity's view pager, checking for an authenticated
 * user when the target page index is above 0. The other buttons load the stapp of the day, start a
 * picture bulk upload, show the invite dialog, open settings, or trigger and tune location
 * updates. The location button's toasts use the context field, which is assigned only in getView,
 * so getView has to run before that button is pressed.
 */
package com.zalnero.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.pictureloading.bulkupload.PictureBulkUpload;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.backgroundservicelistener.AlarmRegularLocationCheck;
import com.zalnero.android.placeandlocation.locationscanners.BluetoothScanner;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.events.RefreshLocationEvent;
import com.zalnero.android.views.fullscreenworldannotation.StappOfTheDayWrapper;
import com.zalnero.android.views.settings.SettingsDialog;
import com.zalnero.android.views.userquestions.InviteDialog;

import java.util.concurrent.TimeUnit;

import org.springframework.social.MissingAuthorizationException;

public class Menu {

    /**
     * Taken from the activity, so this class and the activity's own toggle calls drive the same
     * menu.
     */
    public SlidingMenu slidingMenu;
    /**
     * Kept in step by the open and close listeners below; false until the menu is first opened.
     */
    private boolean open = false;
    private ZalneroMainActivity activity;
    private View view;
    private Button explore;
    private Button profile;
    private Button map;
    private Button stappoftheday;
    private Button massUpload;
    private Button extendRange;
    private Button settings;
    private Button updateLocation;

    /**
     * When non-null, it is hidden before the invite dialog is shown.
     */
    private ShowcaseView scv = null;

    /**
     * Returns the layout inflated in the constructor; the context it assigns is what the
     * location-button toasts use.
     */
    public View getView() {
        // refresh the app context each time the view is requested
        context = MainApplication.getAppContext();
        return view;
    }

    /**
     * Null until getView is called for the first time.
     */
    private Context context;

    public Menu(final ZalneroMainActivity p_activity) {

        slidingMenu = p_activity.getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        slidingMenu.setBehindScrollScale(.25f);
        slidingMenu.setFadeDegree(1f);
        // The two listeners are the only writers of open, so isOpen mirrors the menu's last open
        // or close event.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {
                open = true;
                checkAndOpenShowcase();
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

            @Override
            public void onClose() {
                open = false;

            }
        });

        Configuration config = p_activity.getResources().getConfiguration();
        // The mask keeps only the size-class bits of screenLayout. If the size is undefined, none
        // of the four branches below matches and no behind offset is set here.
        int screenLayout = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_SCREENLAYOUT_SIZE_SMALL);
        }
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_SCREENLAYOUT_SIZE_NORMAL);
        }
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_SCREENLAYOUT_SIZE_LARGE);
        }
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_SCREENLAYOUT_SIZE_XLARGE);
        }

        activity = p_activity;
        // Inflated without a parent and not attached here; callers get it through getView.
        view = activity.getLayoutInflater().inflate(R.layout.menu_list, null);

        explore = (Button) view.findViewById(R.id.menu_list_explore_button);
        explore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With index 0 the authorisation check is skipped, so explore opens even without a
                // logged-in user and the catch is not reached for this button.
                int navindex = 0;
                try {
                    if (navindex > 0) {
                        AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
                    }
                    activity.getmViewPager().setCurrentItem(navindex);
                    activity.getSlidingMenu().toggle();
                }
                catch (MissingAuthorizationException e1) {
                    // unauthorized - fall back to the first page
                    activity.getmViewPager().setCurrentItem(0);
                }
            }
        });


        profile = (Button) view.findViewById(R.id.menu_list_profile_button);
        profile.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 1 is above 0, so hasAnyRole runs first. If it throws
                // MissingAuthorizationException, the pager is sent to page 0 and toggle is
                // skipped, so the menu stays open.
                int navindex = 1;
                try {
                    if (navindex > 0) {
                        AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
                    }
                    activity.getmViewPager().setCurrentItem(navindex);

                    activity.getSlidingMenu().toggle();
                } catch (MissingAuthorizationException e1) {
                    // unauthorized - fall back to the first page
                    activity.getmViewPager().setCurrentItem(0);
                }
            }
        });

        map = (Button) view.findViewById(R.id.menu_list_map_button);
        map.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as profile with page 2: an unauthorised user lands on page 0 and the menu
                // stays open.
                int navindex = 2;
                try {
                    if (navindex > 0) {
                        AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
                    }
                    activity.getmViewPager().setCurrentItem(navindex);
                    activity.getSlidingMenu().toggle();
                }
                catch (MissingAuthorizationException e1) {
                    // unauthorized - fall back to the first page
                    activity.getmViewPager().setCurrentItem(0);
                }
            }
        });

        stappoftheday = (Button) view.findViewById(R.id.menu_list_stappoftheday_button);
        stappoftheday.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                StappOfTheDayWrapper.loadStappOfTheDay();
                // Closes the menu after starting the load.
                activity.getSlidingMenu().toggle();
            }
        });

        massUpload = (Button) view.findViewById(R.id.menu_list_massupload_button);
        massUpload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu is not toggled, so it stays open while the gallery request runs.
                PictureBulkUpload.requestPictureGallery();
            }
        });


        extendRange = (Button) view.findViewById(R.id.menu_list_extend_range_button);
        extendRange.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(scv != null) {
                    scv.hide();
                }
                // The cast requires the button's context to be an Activity.
                InviteDialog.showAskInviteFriends((Activity) v.getContext());
            }
        });

        settings = (Button) view.findViewById(R.id.menu_list_settings_button);
        settings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openSettingsDialog();
            }
        });


        updateLocation = (Button) view.findViewById(R.id.menu_list_locationupdate_button);

        // short click
        updateLocation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The refresh event is posted and the menu closed at once. The heavier location
                // update is scheduled 200 ms later on the shared scheduler, so this click handler
                // returns without waiting for it.
                MainApplication.eventbus.post(new RefreshLocationEvent());
                activity.getSlidingMenu().toggle();
                Toast.makeText(context, R.string.updating_location, Toast.LENGTH_LONG).show();

                MainApplication.scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        RevealPlaceAndLocationService.executeLocationUpdate(true, true, true);
                    }
                }, 200, TimeUnit.MILLISECONDS);
            }
        });

        // long click
        updateLocation.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The 90000 ms threshold sits between the two modes. From the one-hour wait,
                // 3600000 > 90000 switches to intensive mode (60000 ms alarm, 3000 ms Bluetooth
                // interval). From intensive mode, 60000 ≤ 90000 switches back.
                if(AlarmRegularLocationCheck.getAlarmWaitTimeMillis() > 90000) {
                    Toast.makeText(context, "setting intensive location scanning mode (this might drain your battery) - long press again to go back to normal mode", Toast.LENGTH_LONG).show();
                    // The intensive mode waits one minute between checks, below the threshold, so
                    // the next long press goes back to the one-hour wait.
                    AlarmRegularLocationCheck.setAlarmWaitTime(60 * 1000);
                    BluetoothScanner.setBetweenScanIntervallTimeMillis(3000);
                } else {
                    Toast.makeText(context, "setting  long duration location scanning mode", Toast.LENGTH_LONG).show();
                    // 60 * 60 * 1000 = 3600000 ms, a one-hour wait between checks, with Bluetooth
                    // scans 20000 ms apart.
                    AlarmRegularLocationCheck.setAlarmWaitTime(60 * 60 * 1000);
                    BluetoothScanner.setBetweenScanIntervallTimeMillis(20000);
                }
                // Returning true consumes the long press, so the short click is not delivered
                // when the finger lifts.
                return true;
        }
        });
    }


    private void checkAndOpenShowcase() {


    }

    /**
     * Reflects the last open or close callback from the SlidingMenu.
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * Static, so it can be called without a Menu instance; each call builds a new SettingsDialog.
     */
    public static void openSettingsDialog() {
        new SettingsDialog().popupSettingsDialog();
    }

}
