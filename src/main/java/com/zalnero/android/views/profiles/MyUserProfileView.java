/*
 * Builds the signed-in user's own profile screen, with a header showing nickname, email and
 * profile picture above a swipeable, pull-to-refresh list that switches between the user's pins
 * and world annotations. onCreateView wires the views, a shared code-behind object, a row
 * renderer, a content-provider accessor and a cached adapter together, then starts a background
 * load of the user's master data. Profile-picture changes come back as event-bus events on
 * background threads. Those handlers post every view change through a main-looper Handler.
 * invalidateUserProfileMasterData retries the user-data lookup until it succeeds or its retry
 * budget runs out.
 */
package com.zalnero.android.views.profiles;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShotStateStore;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.customisations.views.pushswipelistview.ExtendedListView;
import com.zalnero.android.dataproviders.generic.adapter.CachedDataAdapter;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.pictureloading.events.PictureInsertedAndCompressed;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenImage;
import com.zalnero.android.views.share.outbound.ShareDialog;
import com.zalnero.android.views.utils.CommonListener;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import de.hdodenhof.circleimageview.CircleImageView;

import devicecustomizations.CustomImageLoaderConfig;

import java.net.ConnectException;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class MyUserProfileView extends UserProfileView {

	
	/**
	 * Registering on the application event bus is what lets the two onEventBackgroundThread
	 * handlers below receive picture events for this instance.
	 */
	public MyUserProfileView() {
		MainApplication.eventbus.register(this);
	}



	/**
	 * Static and replaced on every onCreateView call, so it refers to the adapter of the most
	 * recently created profile view.
	 */
	public static  CachedDataAdapter<WorldAnnotation,WorldAnnotationQuery> currentAdapter ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout containing the list item views. 
		V = inflater.inflate(R.layout.view_myprofile,
				container, false);

		// Find the ListView for the pins
		mPullToRefreshLayout = (PullToRefreshLayout) V.findViewById(R.id.view_profile_worldannotations_pullToRefreshlayout);
		// The code-behind object is shared: the renderer, the ExtendedListView and the
		// pull-to-refresh listener all receive this same instance.
		codebehind = new UserProfileViewCodeBehind();
		commentsSwipeListView = (SwipeListView) V.findViewById(R.id.view_profile_worldannotations_swipelistview);
		profileheaderbar = (RelativeLayout) V.findViewById(R.id.view_myprofile_header);


		ViewGroup listHeader = (ViewGroup)inflater.inflate(R.layout.listitemheader_myprofile, commentsSwipeListView, false);
		// Header and footer are added with isSelectable false, so taps on them are not treated as
		// list item clicks.
		commentsSwipeListView.addHeaderView(listHeader, null, false); 

		View footer = inflater.inflate(R.layout.listitemfooter_listviews, commentsSwipeListView, false);
		commentsSwipeListView.addFooterView(footer, null, false);
		footerRefreshText = footer.findViewById(R.id.footer_listview_textview);
		footerRefreshIndicator = footer.findViewById(R.id.footer_listview_loading_progressbar);

		ViewHelpers.setSwipeOffset(commentsSwipeListView);

		menuHomeImageButton1=(ImageButton) V.findViewById(R.id.header_myprofile_swipebarsleft_button);
		// Both header buttons and the background menu button share one listener, so all three
		// toggle the same menu.
		menuHomeImageButton1.setOnClickListener(CommonListener.toggleMenuListener);

		menuHomeImageButton2=(ImageButton) V.findViewById(R.id.header_myprofile_menu_button);
		menuHomeImageButton2.setOnClickListener(CommonListener.toggleMenuListener);

		ImageButton toggleMenuImageButton = (ImageButton) V.findViewById(R.id.header_backgroundmenu_button);
		toggleMenuImageButton.setOnClickListener(CommonListener.toggleMenuListener);

		shareWebMapButton = (ImageButton) V.findViewById(R.id.sharewebmapbutton);
		shareWebMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// Sharing needs the loaded user data for the nickname; if it is not loaded
					// yet, the exception is only printed and no dialog opens.
					ShareDialog.share(null,AndroidZalneroAPIHelper.getUserData().userNickName);
				} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});


		// The bezel indicators cast the current activity context to ZalneroMainActivity, so they
		// work only while that activity is current.
		leftBezelSwipeIndicatorButton = ((ImageButton) V.findViewById(R.id.view_profile_bezelswipeindicatorleft_button));
		leftBezelSwipeIndicatorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).swipeLeft();
			}
		});

		rightBezelSwipeIndicatorButton = ((ImageButton) V.findViewById(R.id.view_profile_bezelswipeindicatorright_button));
		rightBezelSwipeIndicatorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).swipeRight();
			}
		});

		backgroundRefreshIndicator =         V.findViewById(R.id.view_profile_refreshindicator_progressbar);

		/*
		 * Manage Pins/zalnero mode 
		 */
		UserProfileViewRowRenderer renderer = new UserProfileViewRowRenderer((Activity)V.getContext(),PictureDownloader.getImageLoader(),codebehind, this,commentsSwipeListView);

		myprofileaccessor = new MyWorldAnnotationsContentProviderAccessor(null, this);
		// The adapter, the data-load progress hook and the radio group all go through
		// myprofileaccessor, so its mode and nickname decide what the list shows.
		currentAdapter = new CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery>(container.getContext(), renderer, myprofileaccessor,"MyPins");
		annotationsListView = new ExtendedListView<WorldAnnotation>(commentsSwipeListView,codebehind ,renderer, currentAdapter);
		annotationsListView.setListScrollListner(this);
		// codebehind gets the list, refresh layout and both progress indicators here, because it
		// drives refresh feedback for both pull-to-refresh and footer loading.
		codebehind.setProperties(annotationsListView, commentsSwipeListView, mPullToRefreshLayout, backgroundRefreshIndicator,footerRefreshText,footerRefreshIndicator);

		// Setup as a refresher
		ActionBarPullToRefresh.from((Activity) V.getContext())
		.allChildrenArePullable()
		.listener(codebehind)
		.setup(mPullToRefreshLayout);

		currentAdapter.setDataLoadProgress(myprofileaccessor);

		
		RadioGroup radioGroup1 = (RadioGroup) V.findViewById(R.id.radioGroup1);
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The renderer's static view mode is set before the accessor switches, so rows
				// fetched for the new mode render in the matching layout. A checked id other than
				// these two changes nothing.
				switch(checkedId){
				case R.id.myPins:
					UserProfileViewRowRenderer.setViewMode("MyPins");
					myprofileaccessor.setToMyPins();
					break;
				case R.id.myZalnero:
					UserProfileViewRowRenderer.setViewMode("MyWorldAnnotations");
					myprofileaccessor.setToMyWorldAnnotations();
					break;
				}
			}
		});
	
		/*
		 * Setup profile picture
		 */
		
		listitemheader_myprofile_uploadprogressBar = (ProgressBar) listHeader.findViewById(R.id.listitemheader_myprofile_uploadprogressBar);
		profilePicture = (CircleImageView) listHeader.findViewById(R.id.listitemheader_myprofile_profilepicture_imageview);
		profilePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The picture URL comes from the nickname that invalidateUserProfileMasterData
					// stores; a ConnectException only prints, and no fullscreen image opens.
					String pictureUrlString =AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(getUserNickname());
					FullscreenImage.popupFullScreenImage(pictureUrlString, getUserNickname().nickName);
				} catch (ConnectException e) {
					e.printStackTrace();
				}
			}
		});
		cameraButtonInProfilePicture = (ImageButton) listHeader.findViewById(R.id.listitemheader_myprofile_profilepicturecamerasymbol_imagebutton);
		cameraButtonInProfilePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Picture acquisition is tagged with the profile-picture requestor; the event
				// handlers below act only on events that carry that same tag.
				PictureUploadRequestor.acquirePicture(PictureUploadRequestor.EPictureRequestor.ProfilePictureUploadRequestor);
			}
		});
		// Starts the background load that fills the header text, the picture and userNickname.
		invalidateUserProfileMasterData();

		// Also tries once on the UI thread so the accessor gets the nickname at once when user
		// data is already loaded. Otherwise the background loop sets it later.
		try {
			UserData userData = AndroidZalneroAPIHelper.getUserData();
			myprofileaccessor.setUserFqNickname(userData.userNickName.uniqueNickName);

		} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
			Log.w("MyUserProfileView.OnCreateView", "UserDataNotYetLoadedException");
			e.printStackTrace();
		}

		return V;
	}
	MyWorldAnnotationsContentProviderAccessor myprofileaccessor;

	/**
	 * Bound to the main looper because the event handlers and the executor task run off the UI
	 * thread, and views may only be changed on the UI thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	protected ProgressBar listitemheader_myprofile_uploadprogressBar;

	protected ImageButton cameraButtonInProfilePicture;

	protected ImageButton shareWebMapButton;

	/**
	 * Runs on a background thread once a chosen profile picture has been stored and downsized
	 * locally. If the URL lookup throws ConnectException, none of the UI updates below are posted.
	 */
	public void onEventBackgroundThread(final PictureInsertedAndCompressed uploaded){
		if (uploaded.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.ProfilePictureUploadRequestor)){
			try {
				AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(getUserNickname());
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Shows the local downsized copy at once and shows the upload progress
						// bar. If the pager is on item 0, it swipes right. Errors there are
						// ignored.
						PictureDownloader.getImageLoader().displayImage(uploaded.localdownsizedImageId.toString(), profilePicture,CustomImageLoaderConfig.getProfilePictureDisplayImageOptions());
						MyUserProfileView.this.listitemheader_myprofile_uploadprogressBar.setVisibility(View.VISIBLE);
						try{
							if (MainApplication.getCurrentActivityAppContext() instanceof ZalneroMainActivity &&
									((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).getmViewPager().getCurrentItem() == 0)
								((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).swipeRight();
						}catch(Exception e){}
					}
				});
				// Fallback that hides the progress bar after 30 seconds, whether or not an upload
				// result event has arrived.
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						listitemheader_myprofile_uploadprogressBar.setVisibility(View.GONE);
					}
				}, 30000);

			} catch (ConnectException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on a background thread when a profile-picture upload finishes. It reloads the master
	 * data and then refreshes the picture from the server URL.
	 */
	public void onEventBackgroundThread(PictureUploadResultEvent uploaded){
		if (uploaded.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.ProfilePictureUploadRequestor)){
			invalidateUserProfileMasterData();
			try {
				//Invalidate profile picture
				final String pictureUrlString =AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(getUserNickname());

				// Evicts the cached image for the user's picture URL, so the next display fetches
				// the new picture instead of the old cached one.
				if (!uploaded.equals(PictureUploadResultEvent.EUploadResultState.UPLOAD_FAILED))
					PictureDownloader.removeImageFromCaches(pictureUrlString);
				if (!uploaded.equals(PictureUploadResultEvent.EUploadResultState.UPLOAD_FAILED))
					try {
						// Blocks this background thread for 300 ms and then posts with another 300
						// ms delay. The server picture is redisplayed and the progress bar hidden
						// about 600 ms after the event.
						Thread.sleep(300);

						mHandler.postDelayed( new Runnable() {

							@Override
							public void run() {
								PictureDownloader.getImageLoader().displayImage(pictureUrlString, profilePicture,CustomImageLoaderConfig.getProfilePictureDisplayImageOptions());	
								listitemheader_myprofile_uploadprogressBar.setVisibility(View.GONE);

							}
						}, 300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

			} catch (ConnectException e) {
				e.printStackTrace();
			}
		}
	}




	@Override
	public void invalidateUserProfileMasterData() {

		// The lookup runs on the application executor because it sleeps between retries and must
		// not block the UI thread.
		MainApplication.getExecutor().execute(new Runnable() {

			@Override
			public void run() {				
				// With 20 retries and 800 ms sleeps, a persistent connection failure or missing
				// user data gives up after 20 attempts and about 16 seconds of sleeping.
				int retries = 20;
				UserData userData = null; 
				// userData is assigned first; a connection failure clears it so the loop tries again,
				// while other exceptions after a successful getUserData end the loop after that pass.
				while ( userData == null && retries != 0){
					try {
						userData = AndroidZalneroAPIHelper.getUserData();
						final String pictureUrlString =AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(userData.userNickName);
						// userNickname is written here on the executor thread. getUserNickname,
						// used by the picture click and event handlers, reads what this loop last
						// stored.
						MyUserProfileView.this.userNickname = userData.userNickName;
						myprofileaccessor.setUserFqNickname(userData.userNickName.uniqueNickName);
						final UserData loadedUserData = userData; 
						if (loadedUserData == null)
							throw new AndroidZalneroAPIHelper.UserDataNotYetLoadedException();

						// Header text, picture display and cropping are posted to the main looper
						// because this runnable runs on an executor thread.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								((TextView)V.findViewById(R.id.listitemheader_myprofile_usernickname_textview)).setText(loadedUserData.userNickName.nickName);
								((TextView)V.findViewById(R.id.listitemheader_myprofile_userid_textview)).setText(loadedUserData.getEmail());
								PictureDownloader.getImageLoader().displayImage(pictureUrlString, profilePicture,CustomImageLoaderConfig.getProfilePictureDisplayImageOptions());
								ViewHelpers.cropUserProfilMainPicture(ViewHelpers.getDisplaySize(),profilePicture);
							}
						});
					} catch (ConnectException e) {
						// Clearing userData after a connection failure keeps the while condition
						// true, so the whole lookup repeats after the pause.
						e.printStackTrace();
						userData = null;
						try {
							Thread.sleep(800);
						} catch (InterruptedException e1) {
						}
						retries--;
					}catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
						Log.w("MyUserProfileView.invalidateUserProfileMasterData()", "UserDataNotYetLoadedException");
						try {
							Thread.sleep(800);
						} catch (InterruptedException e1) {
						}
						retries--;
					}catch (NullPointerException n) {
						n.printStackTrace();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						retries--;
					}
				}
			}
		});
	}


	@Override
	public void onGettingInvisible() {


	}

	@Override
	public void onGettingVisible() {
		try{
			// The header bar is made visible each time the view appears. An exception here is
			// swallowed, so the showcase is then not scheduled.
			profileheaderbar.setVisibility(View.VISIBLE);
			// The 300 ms delay lets the page settle before the tour is anchored to profilePicture.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try{
						// The first-visit tour appears only on Android 4 or later. ShotStateStore
						// checks single-shot id 4015, and the builder's singleShot(4015) records
						// it, so the tour is shown once.
						if (MainApplication.hasAndroid4 && MyUserProfileView.this !=null ){
							if  (!ShotStateStore.hasSingleShot(MainApplication.getCurrentActivityAppContext(),4015)){
								new ShowcaseView.Builder(MainApplication.getCurrentActivityAppContext(),true)
								.setContentTitle(R.string.showcase_firstmyprofileview_title)
								.setStyle(R.style.CustomShowcaseTheme)
								.setContentText(R.string.showcase_firstmyprofileview_text)
								.setTarget(new ViewTarget(profilePicture))
								.singleShot(4015)
								.setShowcaseEventListener(new OnShowcaseEventListener() {

									@Override
									public void onShowcaseViewShow(ShowcaseView showcaseView) {
									}

									@Override
									public void onShowcaseViewHide(ShowcaseView showcaseView) {
									}

									@Override
									public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
									}
								})
								.hideOnTouchOutside().build();
							}
						}
					} catch (Exception s) {
						s.printStackTrace();
					}
				}
			}, 300);	}
		catch(Exception e){

		}
		
	}
}
