/*
 * Keeps the explore header in step with place and location events from MainApplication.eventbus,
 * tracking the last place, the last location and whether a first location has been handled.
 * Background handlers post view work to mHandler on the main looper. On creation and on each
 * refresh it starts the spinner and schedules a 15 second fallback that feeds the best last
 * location through the LocationUpdate handler if none has arrived. Each location update restarts a
 * five-minute timer, setBack, that recolors the menu button from the latest location.
 */
package com.zalnero.android.views.explore.header;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.LocationUpdateFinished;
import com.zalnero.android.placeandlocation.events.PlaceAndLocationUpdateStarted;
import com.zalnero.android.placeandlocation.events.PlaceUpdateFinished;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.android.views.events.RefreshLocationEvent;
import com.zalnero.android.views.events.UpdateAppResume;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExploreHeaderCodeBehind {

	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExploreHeader view;
	private SelectedPlaceSuggestionsEvent currentplace;
	private boolean initLocationdone = false;
	/**
	 * initLocationdone is checked again after the fetch, because a real update may arrive
	 * meanwhile; a null result does nothing.
	 */
	private Runnable initLocationUpdate = new Runnable(){
		@Override
		public void run() {
			if(!initLocationdone){
				LocationUpdate currentlastlocation = RevealPlaceAndLocationService.getorRequestBestLastLocation();
				if(currentlastlocation!=null && !initLocationdone){
					onEventBackgroundThread(currentlastlocation);
				}
			}
		}
	};

	public ExploreHeaderCodeBehind(ExploreHeader view) {
		this.view = view;
		MainApplication.eventbus.register(this);
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				ExploreHeaderCodeBehind.this.view.setPlaceAndLocationUpdateInprogress();
			}
		});
		MainApplication.scheduler.schedule(initLocationUpdate, 15000, TimeUnit.MILLISECONDS);
	}
	
	long lastplacereivedat = 0;
	boolean refreshevent = true;

	public void onEventBackgroundThread(final SelectedPlaceSuggestionsEvent selectedplace) {
		lastplacereivedat = System.currentTimeMillis();
		currentplace = selectedplace;
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				view.setCurrentPlace(selectedplace);
			}
		});
	}

	public void onEventBackgroundThread(UpdateAppResume event) {
		// 300000 ms is five minutes: a place last received 6 minutes ago (360000 ms) is dropped
		// and the header falls back to the searching text.
		if (System.currentTimeMillis() - lastplacereivedat > 300000) { //5 min
			currentplace = null;
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					view.setCurrentPlace(null);
				}
			});
		}
	}

	public void onEventBackgroundThread(RefreshLocationEvent event) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				refreshevent = true;
				view.setPlaceAndLocationUpdateInprogress();
			}
		});
		// With the timestamp at zero, the elapsed time in the next call is far above 300000, so
		// the place is always cleared; resetting initLocationdone lets the next location trigger
		// the good-location signal again.
		lastplacereivedat = 0;
		onEventBackgroundThread(new UpdateAppResume());
		initLocationdone = false;
		MainApplication.scheduler.schedule(initLocationUpdate, 15000, TimeUnit.MILLISECONDS);
	}

	public void onEventBackgroundThread(LocationUpdate location) {
		boolean inittmp;
		// The flag swap and timer reset happen under the lock, so only the first update after
		// start or refresh sees inittmp false, and only one setBack stays pending.
		synchronized (this) {
			inittmp = initLocationdone;
			initLocationdone = true;
			lastlocation = location;
			if(currentsetback!=null){
				try{currentsetback.cancel(true);}catch(Exception e){}
			}
			currentsetback = MainApplication.scheduler.schedule(setBack, 300000, TimeUnit.MILLISECONDS);
		}
		try {
			boolean actual = location.location.isActual();
			boolean preceise = location.location.isPreceise();
			// Only that first update, if actual and precise, tints the button and notifies the
			// user; later updates rely on setBack.
			if (actual && preceise && !inittmp) {
				setGoodLocationOnUI();
			}
			refreshevent = false;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	void setBadLocationOnUI(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					Log.i(ExploreHeaderCodeBehind.class.toString(),"Location is Bad");
					view.header_explore_menu_button.setColorFilter(Color.BLACK);
				}catch(Exception e){}
			}
		});
	}
	void setGoodLocationOnUI(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// posted again so it runs after the messages already queued
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try{
							Log.i(ExploreHeaderCodeBehind.class.toString(),"Location is good");
							view.header_explore_menu_button.setColorFilter(Color.WHITE);
							view.notifyUserAboutGoodLocation(); 
						}catch(Exception e){}
					}
				});
			}
		});
	}
	
	ScheduledFuture<?> currentsetback = null;
	
	Runnable setBack = new Runnable(){
		@Override
		public void run() {
			// Runs five minutes after the latest update: an actual and precise location gives the
			// white tint plus vibration and toast, any other gives the black tint.
			if(lastlocation!=null){
				if (lastlocation.location.isActual() && lastlocation.location.isPreceise()) {
					//good
					setGoodLocationOnUI();
				}else{
					setBadLocationOnUI();
				}
			}
		}
	};

	public void onEventBackgroundThread(LocationUpdateFinished updateFinishedEvent) {

	}

	public void onEventMainThread(PlaceAndLocationUpdateStarted event) {
		view.setPlaceAndLocationUpdateInprogress();
	}

	public void onEventMainThread(PlaceUpdateFinished event) {
		view.setPlaceUpdatefinished();
	}
	
	LocationUpdate lastlocation = null;
}
