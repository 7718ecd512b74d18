/*
 * Hosts the main screen: a SwipeBlockingViewPager of fragments sits behind a sliding side menu,
 * and incoming intents for pictures, deep links, shared text and the ACTION_ constants are routed
 * to the matching views. The lifecycle callbacks keep MainApplication's current-activity and
 * active flags in step, clear notification state, and start or bind RevealPlaceAndLocationService,
 * with the binding state held in mBound. Pages above index 0 are reached only after an
 * authenticated-user role check. On failure the pager falls back to page 0, and the side menu can
 * be dragged only while page 0 is shown. onCreate must run before the other callbacks, because it
 * builds intentgeoservice, the action bar, the pager adapter and the menu that they use.
 */
package com.zalnero.android.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.SwipeBlockingViewPager;
import com.zalnero.android.dataproviders.PostingService;
import com.zalnero.android.deeplinks.DeepLinkReceiver;
import com.zalnero.android.gcm.GcmIntentService;
import com.zalnero.android.gcm.GcmRegistration;
import com.zalnero.android.gcm.LocationUpdateSubmitter;
import com.zalnero.android.pictureloading.bulkupload.PictureBulkUpload;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.backgroundservicelistener.AlarmRegularLocationCheck;
import com.zalnero.android.placeandlocation.events.LocationProviderInactiveEvent;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.locationscanners.BluetoothScanner;
import com.zalnero.android.placeandlocation.physicalweb.ScreenListenerService;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.MobileConnectionStateHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.android.views.Menu;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.android.views.events.UpdateAppResume;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenWorldannotationWrapper;
import com.zalnero.android.views.fullscreenworldannotation.StappOfTheDayWrapper;
import com.zalnero.android.views.migration.MigrationDialog;
import com.zalnero.android.views.poststapp.PostingFragment;
import com.zalnero.android.views.profiles.UserProfileView;
import com.zalnero.android.views.share.inbound.ShareTextReceiver;
import com.zalnero.android.views.share.outbound.ShareDialog;
import com.zalnero.android.views.userauth.PopupTermsAccept;
import com.zalnero.android.views.userauth.UserAuth;
import com.zalnero.android.views.userquestions.RatingUsageCounter;
import com.zalnero.android.views.userquestions.UsageCounter;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.request.GcmUserWorldAnnotationRequest;
import com.viewpagerindicator.LinePageIndicator;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.social.MissingAuthorizationException;

/**
 * Extends SlidingFragmentActivity so that getSlidingMenu and setBehindContentView are available
 * for the side menu that wraps the pager.
 */
public class ZalneroMainActivity extends SlidingFragmentActivity {

	/**
	 * onNewIntent compares these actions with equals against intent.getAction(), so a sender must
	 * use exactly these strings.
	 */
	public static final String ACTION_VIEWWA = "com.zalnero.action.viewStapp";
	public static final String ACTION_SAVEWA = "com.zalnero.pictures.saveStapp";
	public static final String ACTION_SHAREWA = "com.zalnero.action.shareStapp";  
	public static final String ACTION_VIEW_COMMENTED_WA = "com.zalnero.action.viewCommentOfWa";
	public static final String ACTION_SHOWPROFILE = "com.zalnero.action.showProfile";
	public static final String ACTION_VIEW_STAPPOFTHEDAY = "com.zalnero.action.viewStappOfTheDay";
	public static final String ACTION_VIEW_POSTINGVIEW = "com.zalnero.action.postingview";
	
	/**
	 * In onNewIntent this action only asks PictureBulkUpload to open the picture gallery.
	 */
	public static final String ACTION_VIEW_BULKUPLOAD = "com.zalnero.action.bulkuploadview";


	/**
	 * FULLWA carries a whole WorldAnnotation as JSON, decoded with MainApplication.objMapper.
	 * WAGUID carries an identifier that is used only when FULLWA is absent.
	 */
	public static final String FULLWA = "FULLSTAPP";
	public static final String WAGUID = "WAGUID";
	
	/**
	 * REGISTER and REGISTRATIONACTION hold the same string. onNewIntent uses REGISTER as an extra
	 * key and checks only whether its value is non-null.
	 */
	public static final String REGISTER = "REGISTER";
	public static final String REGISTRATIONACTION = "REGISTER";
	
	/**
	 * Bound to the main looper, so runnables posted from any thread, such as setExploreView or the
	 * delayed share dialog, touch views on the UI thread.
	 */
	final private Handler mHandler = new Handler(Looper.getMainLooper());


	public SwipeBlockingViewPager mViewPager;


	/**
	 * Index of the page last accepted by onPageSelected, or 0 after a failed role check.
	 * swipeLeft, swipeRight and the menu close listener read this value rather than asking the
	 * pager.
	 */
	protected int activeViewPosition = 0;

	public SwipeBlockingViewPager getmViewPager() {
		return mViewPager;
	}

	private UserProfileView userProfileDialog;
	/**
	 * Created on first use and then reused, so every ACTION_SHOWPROFILE intent reconfigures the
	 * same UserProfileView instance.
	 */
	public UserProfileView getUserProfileView() {
		if (userProfileDialog!=null) {
			return userProfileDialog;
		} else {
			userProfileDialog = new UserProfileView();
			return userProfileDialog;
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) { 
		// The menu key toggles the side menu only once onCreate has built menu. Before that, and
		// for every other key, the event goes to the superclass.
		if (menu!=null) {
			switch(keycode) { 
			case KeyEvent.KEYCODE_MENU: 
				menu.slidingMenu.toggle(); 
				return true;
			}
		}
		return super.onKeyDown(keycode, e); 
	}

	/**
	 * mBound becomes true only in onServiceConnected and is cleared on disconnect and in onStop.
	 * onResume uses it to choose between asking for an update directly and starting and binding
	 * the service again.
	 */
	private RevealPlaceAndLocationService mService;
	boolean mBound = false;
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			RevealPlaceAndLocationService.LocalBinder binder = (RevealPlaceAndLocationService.LocalBinder) service;
			// The binder is cast to RevealPlaceAndLocationService.LocalBinder, so this connection
			// works only with that service running in the same process.
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	/**
	 * Posting through mHandler lets callers on background threads switch the pager. Page 0 is the
	 * page that needs no role check.
	 */
	public void setExploreView() {

		mHandler.post(new Runnable(){
			@Override
			public void run() {
				mViewPager.setCurrentItem(0, true);
			}

		});

	}	

	/**
	 * Page 0 has nothing to its left, so the side menu is toggled and setCurrentItem(0) keeps the
	 * pager where it is. Otherwise the pager moves one page left; for example, 2 becomes 1.
	 */
	public void swipeLeft() {
		int currentitem = activeViewPosition;
		if (currentitem == 0) {
			getSlidingMenu().toggle();
		} else {
			if (currentitem>0) {
				currentitem = currentitem-1;
			}
		}
		mViewPager.setCurrentItem(currentitem, true);
	}
	/**
	 * activeViewPosition is never negative, so the target is at least 1 and the role check always
	 * runs. If hasAnyRole throws MissingAuthorizationException, the stack trace is printed and the
	 * pager stays put.
	 */
	public void swipeRight() {
		int currentitem = activeViewPosition;
		currentitem++;
		if (currentitem>0) { // login fragment needed
			try {
				AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
				mViewPager.setCurrentItem(currentitem, true);
			} catch (MissingAuthorizationException e) {
				e.printStackTrace();
			}
		}
		
	}

	private ActionBar actionBar;
	private RevealFragmentPagerAdapter revealFragmentPagerAdapter;

	/**
	 * actionBar is assigned in onCreate, so hideActionBar and showActionBar must not be called
	 * before it has run.
	 */
	public void hideActionBar() {
		actionBar.hide();
	}
	public void showActionBar() {
		actionBar.show();
	}

	private Menu menu;
	public Menu getMenu() {
		return menu;
	}

	@Override
	protected void onStart() {
		// Each time the activity becomes visible it marks itself as the current and active
		// activity and clears pending notifications and the notification count.
		super.onStart();
		MainApplication.setCurrentActivityAppContext(this);
		MainApplication.setActivityActive(true);
		GcmIntentService.dismissNotifications();
		GcmRegistration.resetNotificationCount();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MainApplication.setActivityActive(false);
		// unbindService does not call onServiceDisconnected, so the flag is reset here. The next
		// onResume then starts and binds the service again.
		if (mBound) {
			mBound = false;
			unbindService(mConnection);
		}
	}

	@Override
	protected void onRestart() {
		// Same as onStart except that the notification count is not reset; onStart runs after
		// onRestart and resets it anyway.
		super.onRestart();
		MainApplication.setCurrentActivityAppContext(this);
		MainApplication.setActivityActive(true);
		GcmIntentService.dismissNotifications();
	}

	/**
	 * Bundle key under which onSaveInstanceState stores the selected action bar navigation index.
	 */
	public static String ACTIVE_TAB = "activeTab";

	/**
	 * userleft and wasPaused start as true and latestStopTime starts at 0. On the first onResume
	 * the gap since latestStopTime is therefore the whole epoch time, far above 180000 ms, so
	 * UpdateAppResume is posted.
	 */
	public boolean userleft = true;
	public boolean wasPaused = true;
	public long latestStopTime = 0;

	private Intent intentgeoservice;
	@Override
	protected void onResume() {
		super.onResume();

		MainApplication.setCurrentActivityAppContext(this);
		MainApplication.setActivityActive(true);

		// Milliseconds since the start time MainApplication recorded last. A new start time is
		// recorded right after, so the next resume measures from this moment.
		long durationsincelaststart = (new Date()).getTime()-((MainApplication)MainApplication.getAppContext()).getLastTimeActivityStarted().getTime();
		((MainApplication)MainApplication.getAppContext()).setLastActivityStartTime(new Date());
		
		MobileConnectionStateHelper.enableHPRIMobildWakeup();
		
		GcmIntentService.dismissNotifications();
		GcmRegistration.resetNotificationCount();

		// When bound, the first argument is true only after more than 480000 ms (8 minutes). A
		// 10-minute gap gives 600000 > 480000 and passes true; a 5-minute gap gives 300000 and
		// passes false.
		if (mBound) {
			if (durationsincelaststart>480*1000) {
				RevealPlaceAndLocationService.executeLocationUpdate(true, true, true);			
			} else {
				RevealPlaceAndLocationService.executeLocationUpdate(false, true, true);			
			}
		} else {
			// 15*60*1000 ms is 15 minutes. In the longer-gap branch the action is set before
			// startService. In the shorter-gap branch startService runs before setAction, so the
			// start request still carries the action left by the previous setAction.
			if (durationsincelaststart>15*60*1000) {
				intentgeoservice.setAction("com.zalnero.android.placeandlocationservice.activityRefreshRequest");
				startService(intentgeoservice);
				bindService(intentgeoservice, mConnection, Context.BIND_AUTO_CREATE);
			} else {
				startService(intentgeoservice);
				intentgeoservice.setAction("com.zalnero.android.placeandlocationservice.backgroundRefreshRequest");
				bindService(intentgeoservice, mConnection, Context.BIND_AUTO_CREATE);
			}		
		}
		// Forces one location update if the location-settings dialog was shown since the last
		// check, then clears the request flag.
		onResumeLocationproviderActivationCheck();
		// Runs only after a pause or a leave, and only if more than 180000 ms (3 minutes) have
		// passed since latestStopTime. Stopping at t and resuming at t+200000 qualifies; t+100000
		// does not. Both flags are then cleared, so a resume without a new pause cannot repeat it.
		if (wasPaused||userleft) {
			if (System.currentTimeMillis()-latestStopTime>(60000*3)) {			
				MainApplication.eventbus.post(new UpdateAppResume());
				PostingService.onResumeOrRestart(100);
			}
		}
		wasPaused = false;
		userleft = false;
		DeepLinkReceiver.onResume();
		
		// Schedules a non-forced location submission 45 seconds from now; onCreate schedules a
		// forced one instead.
		runLocationUpdateAndGcmRegistrationDelayed(false, 45l);
		
	}

	@Override 
	public void onUserLeaveHint()
	{
		// Sets the same pause state as onPause, so a user-initiated leave also counts toward the
		// resume refresh in onResume.
		userleft = true;
		wasPaused = true;
		latestStopTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainApplication.setActivityActive(false);
		wasPaused = true;
		latestStopTime = System.currentTimeMillis();
		Log.i(ZalneroMainActivity.class.toString(), "setting to default because onPause(): BluetoothScanner.setBetweenScanIntervallTimeMillis(Constants.regularBluetoothBetweenScanTime) ");
		// While paused, the regular location-check alarm waits 3600000 ms (one hour) and Bluetooth
		// scans are spaced 20000 ms (20 seconds) apart.
		AlarmRegularLocationCheck.setAlarmWaitTime(1000*60*60l);
		BluetoothScanner.setBetweenScanIntervallTimeMillis(20000L);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainApplication.setActivityActive(false);
		// Any exception from unregistering the event bus is ignored, so destruction always
		// completes.
		try {
			MainApplication.eventbus.unregister(this);	
		} catch (Exception e) {
			// ignore
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The activity must be registered as current before the terms popup and the later dialogs
		// run, since they look the activity up through MainApplication.
		MainApplication.setCurrentActivityAppContext(this);
		MainApplication.setActivityActive(true);
		AlarmRegularLocationCheck.setAlarmWaitTime(1000*60*60l);
		
		MainApplication.eventbus.register(this);

		if (((MainApplication)MainApplication.getAppContext()).shouldAskForTermsApproval()) {
			PopupTermsAccept.popAsktermsAcceptIfNeeded();
		}


		ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);	

		// Each step checks for null. A missing connectivity service or missing Wi-Fi info skips
		// the call, and only Wi-Fi that is present but neither connected nor connecting enables
		// the mobile wakeup.
		if (conn!=null) {
			if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null)	{		
				if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting() == false) {
					MobileConnectionStateHelper.enableHPRIMobildWakeup();
				}				
			}
		}


		// Built with the application context and kept in a field, because onResume reuses this
		// same Intent to start and bind the service. The first start carries the
		// activityRefreshRequest action.
		intentgeoservice =new Intent(MainApplication.getAppContext(), RevealPlaceAndLocationService.class);
		intentgeoservice.setAction("com.zalnero.android.placeandlocationservice.activityRefreshRequest");
		MainApplication.getAppContext().startService(intentgeoservice);

		// call setDefaultUncaughtExceptionHandler at the first activity start.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

		setContentView(R.layout.view_revealfull);

		// Set up the action bar.      
		actionBar = getSupportActionBar();         
		// The action bar starts hidden; hideActionBar and showActionBar switch it later.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.hide();


		mViewPager = (SwipeBlockingViewPager) findViewById(R.id.pager);

		// The adapter also receives the pager, and the page listener later fetches the live
		// fragments through getFragment(position).
		revealFragmentPagerAdapter = new RevealFragmentPagerAdapter(getSupportFragmentManager(), mViewPager);
		mViewPager.setAdapter(revealFragmentPagerAdapter);




		// Selecting a tab above 0 requires the authenticated-user role. If the check throws, the
		// pager is sent to page 0 instead of the tab's page.
		ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				try{
					if (tab.getPosition()>0) {
						AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
					}
					int item = tab.getPosition();
					mViewPager.setCurrentItem(item);
				} catch (MissingAuthorizationException e) {
					
					mViewPager.setCurrentItem(0);
				}
			}
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Applies the same role check as onTabSelected, so reselecting a protected tab
				// without the role also lands on page 0.
				try{
				if (tab.getPosition()>0) {
					AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
				}
				mViewPager.setCurrentItem(tab.getPosition());
			} catch (MissingAuthorizationException e) {
				mViewPager.setCurrentItem(0);
			}
			}
		};





		// Every selection ends with the chosen fragment receiving onGettingVisible and every other
		// IFragmentVisibility fragment receiving onGettingInvisible, so exactly one page counts as
		// visible.
		ViewPager.OnPageChangeListener mPageChangeListener  = new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				try {

				

					// For pages above 0 the role check runs before anything changes. If it passes,
					// side-menu dragging is turned off so horizontal swipes go to the pager; page
					// 0 turns dragging back on.
					if (position>0) {
						AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);							    	
						getSlidingMenu().setSlidingEnabled(false);
						activeViewPosition = position;
					} else {
						getSlidingMenu().setSlidingEnabled(true);			    	
					}
					Fragment frag = revealFragmentPagerAdapter.getFragment(position);
					if (frag instanceof IFragmentVisibility) {
						((IFragmentVisibility) frag).onGettingVisible();
					}
					// other pages onGOing options
					for (int i =0; i<revealFragmentPagerAdapter.getCount(); i++) {
						// The empty branch skips the selected page, which has already been told it
						// is visible.
						if (position==i) {
						} else {
							Fragment fragother = revealFragmentPagerAdapter.getFragment(i);
							if (fragother instanceof IFragmentVisibility) {
								((IFragmentVisibility) fragother).onGettingInvisible();
							}
						}
					}
					activeViewPosition = position;

					

				} catch (MissingAuthorizationException e) {
					// On a failed check the pager is sent back to page 0, and visibility is handed
					// out as though page 0 had been selected.
					mViewPager.setCurrentItem(0);
					activeViewPosition = 0;
					Fragment frag = revealFragmentPagerAdapter.getFragment(0);
					if (frag instanceof IFragmentVisibility) {
						((IFragmentVisibility) frag).onGettingVisible();
					}
					// other pages onGOing options
					for (int i =0; i<revealFragmentPagerAdapter.getCount(); i++) {
						if (i==0) {
						} else {
							Fragment fragother = revealFragmentPagerAdapter.getFragment(i);
							if (fragother instanceof IFragmentVisibility) {
								((IFragmentVisibility) fragother).onGettingInvisible();
							}
						}
					}
					e.printStackTrace();
				}

			}
		};

		mViewPager.setOnPageChangeListener(mPageChangeListener);


		// Opening the menu always enables dragging. Closing disables it again only while a page
		// above 0 is active, which matches the rule in onPageSelected.
		getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {

				getSlidingMenu().setSlidingEnabled(true);		

			}
		});
		getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {

				if (activeViewPosition > 0) {
					getSlidingMenu().setSlidingEnabled(false);					
				}
			}
		});




		//titles indicator start
		// Bind the title indicator to the adapter
		LinePageIndicator titleIndicator = (LinePageIndicator)findViewById(R.id.titles);
		// The indicator is bound only after the pager has its adapter.
		titleIndicator.setViewPager(mViewPager);

		titleIndicator.setOnPageChangeListener(mPageChangeListener);


		// Handles the launch intent through the same path as later deliveries. At this point menu
		// is still null, so getMenu and the menu key do nothing yet.
		onNewIntent(getIntent());

		menu = new Menu(this);
		// The menu's view becomes the content behind the sliding menu. onKeyDown works with it
		// only from here on.
		setBehindContentView(menu.getView());


		// The memory figures are logged for diagnostics only and do not affect any later step.
		Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.maxMemory();
		Log.v("onCreate", "maxMemory:" + Long.toString(maxMemory));

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		Log.v("onCreate", "memoryClass:" + Integer.toString(memoryClass));

		int largeMemoryClass = -1;

		// getLargeMemoryClass does not exist on older platforms. Catching Throwable leaves the
		// value at -1 there.
		try {
			largeMemoryClass = am.getLargeMemoryClass();
		} catch (Throwable e2) {
			// ignore
		}

		Log.v("onCreate", "largeMemoryClass:" + Integer.toString(largeMemoryClass));

		// The flag is cleared before the popup, so the migration dialog appears at most once. The
		// usage counters advance only on launches that do not show it.
		if (((MainApplication)MainApplication.getAppContext()).getShowMigrationNewFeaturesDialog()) {
			((MainApplication)MainApplication.getAppContext()).setShowMigrationNewFeaturesDialog(false);
			MigrationDialog.popupMigrationDialog(this);
		} else {
			// count the number of usage 
			UsageCounter.incrementUsage(this);
			RatingUsageCounter.incrementUsage(this);
		}
		GcmRegistration.resetNotificationCount();
		
		// Forced location submission 45 seconds after creation.
		runLocationUpdateAndGcmRegistrationDelayed(true, 45l);
	
		// ScreenListenerService starts only when the preference is set; a missing preference reads
		// as false.
		if (RevealPlaceAndLocationService.getSharedPreferences(
					).getBoolean(RevealPlaceAndLocationService.uselnsBackgroundNotifications, false)) {			
			Intent intent = new Intent(this, ScreenListenerService.class );		    
			startService(intent);
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		//
		// *** PICTURE "ONNEWINTENT" HANDLING			
		PictureUploadRequestor.handleSendImage(intent);

		// *** DEEPLINK "ONNEWINTENT" HANDLING	
		DeepLinkReceiver.receive(getIntent());

		//
		// *** TEXT SHARE "ONNEWINTENT" HANDLING
		ShareTextReceiver.handleSendText(intent);

		// *** REGISTRATION REQUEST HANDLING
		String registeraction = intent.getStringExtra(ZalneroMainActivity.REGISTER);
		// Any non-null REGISTER value counts as a request, and the sign-in popup opens only for
		// users who are not registered.
		if (registeraction!=null) {
			if (!AndroidZalneroAPIHelper.isRegisteredUser()) {
				UserAuth.popupUserAuth(MainApplication.getAppContext().getString(R.string.you_need_to_be_signed_in));
			}
		}


		// *** INTERNAL URL "ONNEWINTENT" HANDLING
		if (intent!=null) {
			// The action checks are separate ifs rather than else-ifs; since the action strings
			// differ, at most one of them matches.
			if (intent.getAction()!=null) {
				String action = intent.getAction();

				// The decoded annotation is marked saved under the user's unique nickname, the
				// savings event is posted from the executor, and the fullscreen view opens. A
				// parse failure prints the stack trace and shows nothing. The WAGUID fallback only
				// loads the annotation and does not mark it saved.
				if (action.equals(ZalneroMainActivity.ACTION_SAVEWA)) {
					String fullwa = intent.getExtras().getString(ZalneroMainActivity.FULLWA);
					if (fullwa!=null) {
						try {
							WorldAnnotation wa=  MainApplication.objMapper.readValue(fullwa,  WorldAnnotation.class);
							wa.markSaved(AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName);
							
							MainApplication.getExecutor().execute(new Runnable() {
								
								@Override
								public void run() {
									AnnotationAddedToUserSavings addedanno = new AnnotationAddedToUserSavings();
									addedanno.addedAnnotation = wa;
									MainApplication.eventbus.post(addedanno);
								}
							});

							FullscreenWorldannotationWrapper.loadWorldAnnotation(wa);			
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						String waguid = intent.getExtras().getString(ZalneroMainActivity.WAGUID);
						if (waguid!=null) {
							FullscreenWorldannotationWrapper.loadWorldAnnotation(waguid);
						}
					}
				}

				// The share dialog is posted 500 ms after the fullscreen view starts loading, on
				// the main-looper handler. The WAGUID fallback only shows the annotation and does
				// not share it.
				if (action.equals(ZalneroMainActivity.ACTION_SHAREWA)) {
					String fullwa = intent.getExtras().getString(ZalneroMainActivity.FULLWA);
					if (fullwa!=null) {
						try {
							WorldAnnotation wa=  MainApplication.objMapper.readValue(fullwa,  WorldAnnotation.class);
							FullscreenWorldannotationWrapper.loadWorldAnnotation(wa);			
							final WorldAnnotation finalwa = wa;
							mHandler.postDelayed(new Runnable(){
								@Override
								public void run() {
									ShareDialog.share(finalwa, null);
								}

							}, 500);
						} catch (Exception e) {
							e.printStackTrace();
						}		
					} else {
						String waguid = intent.getExtras().getString(ZalneroMainActivity.WAGUID);
						if (waguid!=null) {
							FullscreenWorldannotationWrapper.loadWorldAnnotation(waguid);
						}
					}					
				}

				// Loads from the full JSON when present, otherwise from WAGUID; a JSON parse
				// failure only prints the stack trace.
				if (action.equals(ZalneroMainActivity.ACTION_VIEWWA)) {

					String fullwa = intent.getExtras().getString(ZalneroMainActivity.FULLWA);
					if (fullwa!=null) {
						try {
							WorldAnnotation wa=  MainApplication.objMapper.readValue(fullwa,  WorldAnnotation.class);
							FullscreenWorldannotationWrapper.loadWorldAnnotation(wa);			
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						String waguid = intent.getExtras().getString(ZalneroMainActivity.WAGUID);
						if (waguid!=null) {
							FullscreenWorldannotationWrapper.loadWorldAnnotation(waguid);
						}
					}
				}

				if (action.equals(ZalneroMainActivity.ACTION_VIEW_STAPPOFTHEDAY)) {
					String waguid = intent.getExtras().getString(ZalneroMainActivity.WAGUID);
					StappOfTheDayWrapper.loadStappOfTheDay();
				}
				// Loads by identifier only; there is no FULLWA path for this action.
				if (action.equals(ZalneroMainActivity.ACTION_VIEW_COMMENTED_WA)) {
					String waguid = intent.getExtras().getString(ZalneroMainActivity.WAGUID);
					FullscreenWorldannotationWrapper.loadWorldAnnotation(waguid);
				}

				if (action.equals(ZalneroMainActivity.ACTION_SHOWPROFILE)) {
					// Both parts of the nickname come straight from the NICKNAME and
					// UNIQUENICKNAME extras.
					UserNickname userNickname = new UserNickname();
					userNickname.nickName = intent.getExtras().getString("NICKNAME");
					userNickname.uniqueNickName = intent.getExtras().getString("UNIQUENICKNAME");

					// Casts the current activity to this class, so this action only works while a
					// ZalneroMainActivity is the current activity.
					UserProfileView userProfile = ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getUserProfileView();

					userProfile.setUserNickname(userNickname);
					userProfile.popupUserProfileView();
				}
				
				if (action.equals(ACTION_VIEW_POSTINGVIEW)) {
					try{
					// The extra key is the class's toString, which is "class " followed by the
					// fully qualified name. A missing extra makes Gson return null, and any
					// exception opens the posting dialog without a request.
					String GcmUserWorldAnnotationRequestString = intent.getExtras().getString(GcmUserWorldAnnotationRequest.class.toString());
					GcmUserWorldAnnotationRequest request;
					
					request = new Gson().fromJson( GcmUserWorldAnnotationRequestString, GcmUserWorldAnnotationRequest.class );
					PostingFragment.popup_postSTAPP_Dialog(null, request);
					} catch (Exception e) {
						PostingFragment.popup_postSTAPP_Dialog(null, null);
					}
				}
				if (action.equals(ACTION_VIEW_BULKUPLOAD)) {
					try{
						String GcmUserWorldAnnotationRequestString = intent.getExtras().getString(GcmUserWorldAnnotationRequest.class.toString());
						
						// Any exception here is swallowed, so a failed gallery request shows
						// nothing.
						PictureBulkUpload.requestPictureGallery();
					}catch (Exception e) {

					}					
				}
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The index is written before super so it is in the bundle the superclass saves.
		outState.putInt(ACTIVE_TAB, getSupportActionBar().getSelectedNavigationIndex());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 634 goes to PictureBulkUpload; every other code is passed to
		// PictureUploadRequestor.
		switch (requestCode) {
		case 634: // bulk upload picture selection
			 PictureBulkUpload.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			 PictureUploadRequestor.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}


	/**
	 * Set when the location-settings dialog is shown, and consumed once by the next onResume.
	 */
	private boolean locationProviderRequested = false;
	private void onResumeLocationproviderActivationCheck() {


		if (locationProviderRequested) {
			RevealPlaceAndLocationService.executeLocationUpdate(true, true, true);

			locationProviderRequested = false;
		} 
	}

	/**
	 * Delivered through the event bus registered in onCreate. The dialog appears only when
	 * areAllincative() is true, and the flag set here makes the next resume force a location
	 * update.
	 */
	public void onEventMainThread(LocationProviderInactiveEvent event) {
		if (event.areAllincative()) {
			locationProviderRequested = true;

			AlertDialog.Builder builder1;
			// Below API 14 the dialog is built without the Zalnero_Default_Dialog theme wrapper.
			if (Build.VERSION.SDK_INT < 14) {
				builder1 = new AlertDialog.Builder(
						MainApplication.getCurrentActivityAppContext());

			} else {			
				builder1 = new AlertDialog.Builder(
						new ContextThemeWrapper(
								MainApplication.getCurrentActivityAppContext(), 
								R.style.Zalnero_Default_Dialog));
			}
			builder1.setTitle(R.string.cant_find_location);
			builder1.setMessage(R.string.activate_gps_alert);
			builder1.setCancelable(true);
			builder1.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Opens the system location settings. When the user comes back,
							// onResume sees locationProviderRequested and forces an update.
							startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							dialog.cancel();
						}
					});
			final AlertDialog alert11 = builder1.create();

			alert11.show();
		}
	}
	
	/**
	 * Runs once on MainApplication.scheduler after delayedSeconds seconds, off the UI thread. It
	 * submits only when lu, lu.location and lu.location.currentlocation are all non-null. forced
	 * chooses forcesubmit over submit.
	 */
	private void runLocationUpdateAndGcmRegistrationDelayed(final boolean forced, long delayedSeconds) {

		MainApplication.scheduler.schedule(new Runnable() {
			
			@Override
			public void run() {
				LocationUpdate lu = RevealPlaceAndLocationService.getorRequestBestLastLocation();
				if ((lu!=null) && (lu.location!=null) && (lu.location.currentlocation!=null)) {
					if (forced) {
						LocationUpdateSubmitter.forcesubmit(lu);
					} else {
						LocationUpdateSubmitter.submit(lu);
					}
				}				
			}
		}, delayedSeconds, TimeUnit.SECONDS);
			
			
	}

}
