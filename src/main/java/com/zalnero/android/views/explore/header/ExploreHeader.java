/*
 * Binds the explore screen's header: a menu button that spins while place and location are
 * resolved, a text view for the current place, and a logarithmic radius seek bar with an
 * auto-range toggle. ExploreHeaderCodeBehind, created last, subscribes to place and location
 * events and calls back into setCurrentPlace, setPlaceAndLocationUpdateInprogress and
 * notifyUserAboutGoodLocation on the main thread. A one-time tutorial overlay points at the radius
 * seek bar.
 */
package com.zalnero.android.views.explore.header;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.amlcurran.showcaseview.ShotStateStore;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.android.views.explore.annotationslist.ExploreAnnotationsListSwipeShowcase;

public class ExploreHeader {

	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	protected TextView recognizedPlace = null;
	protected ImageButton header_explore_menu_button = null;
	public ExploreHeaderCodeBehind codeBehind = null;
	protected SelectedPlaceSuggestionsEvent selectedplace;
	public RangeSeekBarLogscale rangeSeekBar;
	private Animation rotation;

	public ExploreHeader(View rootview) {
		header_explore_menu_button = (ImageButton) rootview
				.findViewById(R.id.header_explore_menu_button);
		rotation = AnimationUtils
				.loadAnimation(
						MainApplication.getCurrentActivityAppContext(),
						R.anim.header_explore_menu_button_location_determinination_anim);
		// Plays the rotation once plus 15 repeats, 16 turns in all, unless
		// notifyUserAboutGoodLocation clears it sooner.
		rotation.setRepeatCount(15);
		if (RevealPlaceAndLocationService.isPlaceUpdateRunning()) {
			setPlaceAndLocationUpdateInprogress();
		} else {
			setPlaceUpdatefinished();
		}

		SeekBar radius = (SeekBar) rootview
				.findViewById(R.id.panel_explore_radius_seekbar);
		ToggleButton rangetext = (ToggleButton) rootview
				.findViewById(R.id.autorangeswitch);
		rangeSeekBar = new RangeSeekBarLogscale(radius, rangetext);
		recognizedPlace = (TextView) rootview.findViewById(R.id.header_explore_textview);
		// Created only after the menu button and recognizedPlace are assigned, because the
		// code-behind registers for events at once and posts calls that touch those views.
		codeBehind = new ExploreHeaderCodeBehind(this);
		try{
			// The same id is checked here and passed to singleShot, so after the overlay has been
			// shown once it is not built again; any failure while building it is only printed, so
			// the header still works.
			if (MainApplication.hasAndroid4
					&& !ShotStateStore.hasSingleShot(
							MainApplication.getCurrentActivityAppContext(),
							601235L)) {
				new ShowcaseView.Builder(
						MainApplication.getCurrentActivityAppContext(), true)
						.setContentTitle(R.string.showcase_welcome_title)
						.setStyle(R.style.CustomShowcaseTheme)
						.setContentText(R.string.showcase_welcome_text)
						.setTarget(new ViewTarget(radius))
						.setShowcaseEventListener(
								ExploreAnnotationsListSwipeShowcase.defaultShowCaseEventListerWithGC)
						.singleShot(601235L)
						.hideOnTouchOutside().build();
			}
		}catch(Exception exception){
			exception.printStackTrace();
		}
		
	}

	public void setCurrentPlace(final SelectedPlaceSuggestionsEvent selectedplace){
		this.selectedplace = selectedplace;
		// A null place shows the searching text, a place with a null or empty label leaves the
		// text as it was, the not-found placeholder place (matched by guid) shows the searching
		// text, and any other place shows its localized name with the around prefix.
		if (selectedplace == null) {
			recognizedPlace.setText(R.string.searching_place);
		} else if (selectedplace == null
				|| selectedplace.getLocationLabel() == null
				|| selectedplace.getLocationLabel().equals("")) {
		} else if (selectedplace.getSelectedplace() != null && selectedplace.getSelectedplace().guid!=null && 
				selectedplace.getSelectedplace().guid.equals(Constants.defaultNotFoundPlace.guid)){
			recognizedPlace.setText(R.string.searching_place);
		} else {
			recognizedPlace.setText(selectedplace.getLocalizedNameWithAroundPrefix());
		}
	}

	public void setPlaceUpdatefinished() {
	}

	public void setPlaceAndLocationUpdateInprogress() {
		header_explore_menu_button.startAnimation(rotation);
		Log.w("Vibrator", "Vibrator notifyUser = true;");
	}
	public void notifyUserAboutGoodLocation(){
		// Stops the spin started by setPlaceAndLocationUpdateInprogress before signalling.
		if(header_explore_menu_button.getAnimation() != null){
			header_explore_menu_button.clearAnimation();
		}
		//region VIBRATE
		try{
			// Skipped while no activity is active, so there is no vibration or toast in the
			// background.
			if (MainApplication.isActivityActive()) {
				Vibrator vib = (Vibrator) MainApplication
						.getCurrentActivityAppContext().getSystemService(
								Context.VIBRATOR_SERVICE);
				long t = 80;
				// No initial delay, buzz 80 ms, pause 50 ms, buzz 80 ms again; -1 means the
				// pattern does not repeat.
				vib.vibrate(new long[] { 0, t, 50,
						t }, -1);
				Toast.makeText(header_explore_menu_button.getContext(),
						R.string.location_precise, Toast.LENGTH_LONG)
						.show();
				Log.w("Vibrator", "Vibrator notifyUser = false;");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		//endregion
	}
}
