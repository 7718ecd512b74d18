/*
 * Builds the explore screen: inflates the layout, joins the application event bus, and wires the
 * header, sliding panel, swipe list with a footer, pull-to-refresh and buttons, handing those
 * views to an ExploreAnnotationsList. A background progress indicator is shown when the view is
 * created and when a range adjustment arrives, and is hidden when an annotation list update
 * arrives or six seconds pass. Every UI change made from a bus handler goes through a main-looper
 * Handler. onDestroyView takes this fragment, the header's codeBehind and range seek bar, and the
 * list off the bus.
 */
package com.zalnero.android.views.explore;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.events.RangeAdjusted;
import com.zalnero.android.pictureloading.bulkupload.PictureBulkUpload;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.LocationUpdateFinished;
import com.zalnero.android.placeandlocation.events.PlaceAndLocationUpdateStarted;
import com.zalnero.android.placeandlocation.events.PlaceUpdateFinished;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.android.views.events.AnnotationPostRQ;
import com.zalnero.android.views.events.AnnotationsListUpdate;
import com.zalnero.android.views.events.PostInProgress;
import com.zalnero.android.views.explore.annotationslist.ExploreAnnotationsList;
import com.zalnero.android.views.explore.header.ExploreHeader;
import com.zalnero.android.views.poststapp.PostingFragment;
import com.zalnero.android.views.utils.ViewHelpers;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;

public class MainExploreView extends SherlockFragment implements IFragmentVisibility,
		SlidingUpPanelLayout.PanelSlideListener {

	/**
	 * Bound to the main looper, so Runnables posted from handlers running on other threads change
	 * views on the UI thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	private View rootView;
	private ImageButton menuHomeImageButton1;
	private ImageButton menuHomeImageButton2;
	private ImageButton openPostStapp;
	private ImageButton openBulkUpload;
	private PullToRefreshLayout mPullToRefreshLayout;
	private View footerRefreshIndicator;
	private View footerRefreshText;
	protected View backgroundRefreshIndicator;
	private ImageButton leftBezelSwipeIndicatorButton;
	public ImageButton rightBezelSwipeIndicatorButton;

	private SlidingUpPanelLayout slidingPanel;

	/**
	 * Returns the panel found in onCreateView; null before the view has been created.
	 */
	public SlidingUpPanelLayout getSlidingPanel() {
		return this.slidingPanel;
	}

	protected ExploreHeader header;
	private ExploreAnnotationsList annotationsList;

	public ImageButton view_explore_pioneerstatement_button_stappoftheday;
	public ImageButton view_explore_pioneerstatement_button_invite_friends;

	public TextView view_explore_pioneerstatement_text;
	SwipeListView commentsSwipeListView;

	Location lastlocation = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework adds it to
		// container itself.
		rootView = inflater.inflate(R.layout.view_explore, container, false);

		// Paired with the unregister in onDestroyView, so each created view registers this
		// fragment once.
		MainApplication.eventbus.register(this);

		header = new ExploreHeader(rootView);

		// Replays the current place-update state through the same handlers the bus would call, as
		// if the matching event had just arrived.
		if (RevealPlaceAndLocationService.isPlaceUpdateRunning()) {
			this.onEventBackgroundThread(new PlaceAndLocationUpdateStarted());
		} else {
			this.onEventBackgroundThread(new PlaceUpdateFinished());
		}

		slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.view_explore_slidinglayoutpanel);
		slidingPanel.setPanelSlideListener(this);

		commentsSwipeListView = (SwipeListView) rootView
				.findViewById(R.id.view_explore_worldannotations_swipelistview);

		// The list is passed only so the footer gets matching layout params; it is not attached
		// here.
		final View footer = inflater.inflate(R.layout.listitemfooter_listviews, commentsSwipeListView, false);

		// isSelectable false keeps the footer from acting as a clickable list item.
		commentsSwipeListView.addFooterView(footer, null, false);
		ViewHelpers.setSwipeOffset(commentsSwipeListView);

		backgroundRefreshIndicator = rootView.findViewById(R.id.view_explore_refreshindicator_progressbar);
		// Shown from creation until the first AnnotationsListUpdate hides it or the six-second
		// timeout fires.
		showRefreshIndicator(true);
		footerRefreshText = footer.findViewById(R.id.footer_listview_textview);
		footerRefreshIndicator = footer.findViewById(R.id.footer_listview_loading_progressbar);

		mPullToRefreshLayout = (PullToRefreshLayout) rootView
				.findViewById(R.id.view_explore_worldannotations_pullToRefreshlayout);

		// Kept only to take it off the bus with the view. The range and auto-range values are read
		// once from the seek bar here.
		annotationsList = new ExploreAnnotationsList(footerRefreshText, footerRefreshIndicator, backgroundRefreshIndicator,
				mPullToRefreshLayout, commentsSwipeListView, this, header.rangeSeekBar.getRange(),
				header.rangeSeekBar.getAutoRange());


		// Shared by both menu buttons, the background menu and the left bezel indicator. The cast
		// throws ClassCastException if the current activity is not a ZalneroMainActivity.
		OnClickListener homeButtonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).swipeLeft();
			}
		};

		menuHomeImageButton1 = (ImageButton) rootView.findViewById(R.id.header_explore_swipebarsleft_button);
		menuHomeImageButton1.setOnClickListener(homeButtonListener);

		menuHomeImageButton2 = (ImageButton) rootView.findViewById(R.id.header_explore_menu_button);
		menuHomeImageButton2.setOnClickListener(homeButtonListener);

		ImageButton background_menu = (ImageButton) rootView.findViewById(R.id.header_backgroundmenu_button);
		background_menu.setOnClickListener(homeButtonListener);

		leftBezelSwipeIndicatorButton = (ImageButton) rootView
				.findViewById(R.id.view_explore_bezelswipeindicatorleft_button);
		leftBezelSwipeIndicatorButton.setOnClickListener(homeButtonListener);

		rightBezelSwipeIndicatorButton = (ImageButton) rootView
				.findViewById(R.id.view_explore_bezelswipeindicatorright_button);
		// Opens the right side instead; the same ZalneroMainActivity cast rule holds.
		rightBezelSwipeIndicatorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).swipeRight();
			}
		});

		openPostStapp = (ImageButton) rootView.findViewById(R.id.post_stapp);
		openBulkUpload = (ImageButton) rootView.findViewById(R.id.start_bulkupload);
		openPostStapp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result of hasAnyRole is not used; only an exception from it or from opening
				// the dialog changes the flow, and the empty catch drops it, so on an exception
				// from hasAnyRole the dialog is never opened.
				try {
					AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(
							new AuthorisationTypes[] { AuthorisationTypes.AUTHENTICATED_USER });

					PostingFragment.popup_postSTAPP_Dialog(null, null);
				} catch (Exception exp) {
				}
			}
		});

		openBulkUpload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PictureBulkUpload.requestPictureGallery();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Takes the fragment, both header parts and the list off the bus before the view is
		// released, so their handlers stop receiving events for this view.
		MainApplication.eventbus.unregister(this);
		MainApplication.eventbus.unregister(header.codeBehind);
		MainApplication.eventbus.unregister(header.rangeSeekBar);
		MainApplication.eventbus.unregister(annotationsList);
		super.onDestroyView();
	}

	/**
	 * IFragmentVisibility callbacks have empty bodies, so visibility changes leave this view as it
	 * is.
	 */
	@Override
	public void onGettingVisible() {
	}

	@Override
	public void onGettingInvisible() {

	}

	/**
	 * Required by PanelSlideListener, which slidingPanel is given in onCreateView; none of these
	 * panel callbacks takes any action.
	 */
	@Override
	public void onPanelSlide(View panel, float slideOffset) {

	}

	@Override
	public void onPanelCollapsed(View panel) {

	}

	@Override
	public void onPanelExpanded(View panel) {

	}

	@Override
	public void onPanelAnchored(View panel) {

	}

	@Override
	public void onPanelHidden(View panel) {

	}

	/**
	 * This handler and the place, location, PostInProgress and AnnotationPostRQ handlers below
	 * receive their events but do nothing with them.
	 */
	public void onEventBackgroundThread(final LocationUpdate event) {
	}

	public void onEventBackgroundThread(PlaceAndLocationUpdateStarted event) {
	}

	public void onEventBackgroundThread(LocationUpdateFinished event) {
	}

	public void onEventBackgroundThread(PlaceUpdateFinished event) {
	}

	/**
	 * Runs for every list update, whether or not updatefailed is set, since the flag is not read
	 * here.
	 */
	public void onEventBackgroundThread(AnnotationsListUpdate event) {
		this.showRefreshIndicator(false);
	}

	public void onEventBackgroundThread(PostInProgress event) {
	}

	public void onEventBackgroundThread(AnnotationPostRQ event) {
	}

	/**
	 * A range change shows the indicator again until the next AnnotationsListUpdate hides it or
	 * six seconds pass.
	 */
	public void onEventBackgroundThread(RangeAdjusted event) {
		this.showRefreshIndicator(true);
	}

	/**
	 * Posts to the main Handler so it can be called from any thread; doShow is final so the
	 * anonymous Runnable can capture it.
	 */
	private void showRefreshIndicator(final boolean doShow) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (doShow) {
					backgroundRefreshIndicator.setVisibility(View.VISIBLE);

					// hide the indicator again if no update arrives in time
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Any pending timer hides the indicator when it fires, whichever show
							// scheduled it: show at 0 s, hide at 2 s, show at 4 s, and the 0 s
							// timer hides it at 6 s.
							if (backgroundRefreshIndicator.getVisibility() == View.VISIBLE) {
								backgroundRefreshIndicator.setVisibility(View.GONE);
							}
						}
					}, 6 * 1000);
				} else {
					// Hides at once; timers still pending fire later and find it already GONE.
					backgroundRefreshIndicator.setVisibility(View.GONE);
				}
			}
		});
	}

}
