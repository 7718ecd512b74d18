/*
 * Full-screen settings dialog for the near-webpage notifications. It reads range, switch and scope
 * state from the shared preferences of RevealPlaceAndLocationService and the scope collection of
 * NearWebpagesActivity, and writes each user change straight back. Range seek bars work in 50 m
 * steps and save on release, then request a location update. A master notifications switch enables
 * or disables three dependent switches and starts or stops ScreenListenerService. Scope switches
 * edit the activity's scope collection and then refresh its list filter; popupSettingsDialog shows
 * one instance at a time by fragment tag.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.placeandlocation.place.PlaceEntity;

import de.ankri.views.Switch;

/**
 * The IFragmentVisibility callbacks are empty; every view field and listener is set up in
 * onCreateView, so the fields stay null until that has run.
 */
public class SettingsDialog extends DialogFragment implements IFragmentVisibility {
	protected ImageButton backbutton;
	protected Switch webnearmepush;
	protected Switch smartContext;
	protected Switch onlockScreen;
	protected Switch testdata;
	protected TextView header_profile_textview;
	protected TextView lns_near_webpages_range;
	TextView lns_context_near_me_range;
	protected TextView lnsSources;
	protected SeekBar lns_near_webpages_seekbar;
	SeekBar lns_smart_context_seekbar;
	protected View rootView;
	protected Switch lnsonoff;
	protected Switch community_pages;
	protected Switch public_transport;

	/**
	 * Counts taps on the sources caption down from 25: the 20th tap hits 5 and shows a hint, the
	 * 25th hits 0 and unlocks the test switch. Later taps go negative, so neither toast repeats.
	 * The count is per instance, so a new dialog starts again at 25.
	 */
	public int testcountdown = 25;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Create the dialog with a fullscreen look

		setStyle(DialogFragment.STYLE_NORMAL,
				R.style.FullScreenDialog);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view itself.
		rootView = inflater.inflate(R.layout.nearwebpages_settings, container,
				false);
		header_profile_textview = (TextView) rootView
				.findViewById(R.id.header_profile_textview);
		header_profile_textview.setText(R.string.settings);

		backbutton = (ImageButton) rootView.findViewById(R.id.header_left_button);
		lns_near_webpages_range = (TextView) rootView
				.findViewById(R.id.lns_near_webpages_range);
		lns_near_webpages_seekbar = (SeekBar) rootView
				.findViewById(R.id.radius_near_webpages_seekbar);

		// Ranges are stored in metres and the seek bar counts 50 m steps. A stored 300 gives
		// progress 6 and label "300m"; a stored 320 also gives progress 6 by integer division, but
		// the label keeps "320m" until the bar moves. The label is set here because the listener
		// below is attached after setProgress, so that first call does not reach
		// onProgressChanged.
		lns_near_webpages_range.setText(NearPlacesNotificationCenter
				.getlnswebnearmerange() + "m");
		lns_near_webpages_seekbar.setProgress(NearPlacesNotificationCenter
				.getlnswebnearmerange() / 50);

		lns_near_webpages_seekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Saving happens only when the drag ends, as progress * 50 (progress 4
						// stores 200, progress 0 stores 0), not on every intermediate step. The
						// location update is requested after commit, so the update runs with the
						// new radius already stored.
						RevealPlaceAndLocationService.getSharedPreferences()
								.edit()
								.putInt(
										NearPlacesNotificationCenter.lnswebnearmerange,
										seekBar.getProgress() * 50).commit();
						RevealPlaceAndLocationService.executeLocationUpdate(true,true,true);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Updates only the label while dragging; nothing is stored until
						// onStopTrackingTouch.
						lns_near_webpages_range.setText(progress * 50 + "m");

					}
				});

		lns_context_near_me_range = (TextView) rootView
				.findViewById(R.id.lns_context_near_me_range);
		lns_smart_context_seekbar = (SeekBar) rootView
				.findViewById(R.id.lns_smart_context_seekbar);

		// Same 50 m step mapping as the webpage range, with the label again set directly because
		// the listener is not attached yet.
		lns_smart_context_seekbar.setProgress(NearPlacesNotificationCenter
				.getlnssmartcontextrange() / 50);
		lns_context_near_me_range.setText(NearPlacesNotificationCenter
				.getlnssmartcontextrange() + "m");

		lns_smart_context_seekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						RevealPlaceAndLocationService.getSharedPreferences()
								.edit()
								.putInt(
										NearPlacesNotificationCenter.lnssmartcontextrange,
										seekBar.getProgress() * 50).commit();
						RevealPlaceAndLocationService.executeLocationUpdate(true,true,true);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						lns_context_near_me_range.setText(progress * 50 + "m");

					}
				});
		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		smartContext = (Switch) rootView.findViewById(R.id.lns_smart_context);
		
		// With no stored value, smart context counts as on.
		if (RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
				NearPlacesNotificationCenter.uselnssmartcontext, true)) {
			smartContext.setChecked(true);
		} else
			smartContext.setChecked(false);


		// Attached after the initial setChecked, so restoring the state does not write preferences
		// or trigger an update. Turning on stores true and requests a location update; turning off
		// only stores false.
		smartContext
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						if (isChecked) {
							RevealPlaceAndLocationService
									.getSharedPreferences()
									.edit()
									.putBoolean(
											NearPlacesNotificationCenter.uselnssmartcontext,
											true).commit();
                            RevealPlaceAndLocationService.executeLocationUpdate(true,true,true);
						} else {
							RevealPlaceAndLocationService
									.getSharedPreferences()
									.edit()
									.putBoolean(
											NearPlacesNotificationCenter.uselnssmartcontext,
											false).commit();
						}
					}
				});
		webnearmepush = (Switch) rootView.findViewById(R.id.lns_webpages);

		// With no stored value, webpage pushes count as on; the listener below follows the same
		// pattern as the smart-context switch.
		if (RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
				NearPlacesNotificationCenter.uselnswebnearme, true))
			webnearmepush.setChecked(true);
		else
			webnearmepush.setChecked(false);

		webnearmepush
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							RevealPlaceAndLocationService
									.getSharedPreferences()
									.edit()
									.putBoolean(
											NearPlacesNotificationCenter.uselnswebnearme,
											true).commit();
                            RevealPlaceAndLocationService.executeLocationUpdate(true,true,true);
						} else {
							RevealPlaceAndLocationService
									.getSharedPreferences()
									.edit()
									.putBoolean(
											NearPlacesNotificationCenter.uselnswebnearme,
											false).commit();
						}
					}
				});

        onlockScreen = (Switch) rootView.findViewById(R.id.onLockScreenSwitch);

        // The lock-screen option defaults to off. Its listener stores isChecked directly and
        // requests no location update.
        if (RevealPlaceAndLocationService.getSharedPreferences().getBoolean(RevealPlaceAndLocationService.showLnsNotificationsOnLockScreen, false))
            onlockScreen.setChecked(true);
        else
            onlockScreen.setChecked(false);
        onlockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                RevealPlaceAndLocationService
                        .getSharedPreferences()
                        .edit()
                        .putBoolean(
                                RevealPlaceAndLocationService.showLnsNotificationsOnLockScreen,
                                isChecked).commit();
            }
        });
		lnsonoff = (Switch) rootView.findViewById(R.id.view_lns_pushes);

		lnsonoff = (Switch) rootView.findViewById(R.id.view_lns_pushes);
		// The master flag defaults to off. The lock-screen listener is already attached, so the
		// setChecked(false) in the off branch also writes false to its preference. lnsonoff's own
		// listener is not attached yet, so restoring its state here neither starts the service nor
		// writes preferences.
		if (RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
                RevealPlaceAndLocationService.uselnsBackgroundNotifications, false)) {
			lnsonoff.setChecked(true);
            smartContext.setEnabled(true);
            webnearmepush.setEnabled(true);
            onlockScreen.setEnabled(true);
		} else {
            onlockScreen.setChecked(false);
			smartContext.setEnabled(false);
			webnearmepush.setEnabled(false);
			onlockScreen.setEnabled(false);
		}

		community_pages = (Switch) rootView
				.findViewById(R.id.personal_homepages);
		// The checkbox is only set when the scope is present; its listener is attached afterwards,
		// so this does not refresh the filter.
		if (NearWebpagesActivity.getApplicationScopes().contains(
				PlaceEntity.applicationScope_ordinary_homepage))
			community_pages.setChecked(true);
		// Turning on enables the three dependent switches, stores true and starts
		// ScreenListenerService through the application context. It then requests a location
		// update. Turning off disables them, stores false and stops the service. Their own stored
		// values are left as they are, so they take effect again when the master switch is turned
		// back on.
		lnsonoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isOn) {
				if (isOn) {
                    smartContext.setEnabled(true);
					webnearmepush.setEnabled(true);
					onlockScreen.setEnabled(true);
					RevealPlaceAndLocationService
							.getSharedPreferences()
							.edit()
							.putBoolean(
                                    RevealPlaceAndLocationService.uselnsBackgroundNotifications,
									true).commit();
					Intent newIntent = new Intent(MainApplication.getAppContext(),
							ScreenListenerService.class);
					MainApplication.getAppContext().startService(newIntent);
                    RevealPlaceAndLocationService.executeLocationUpdate(true,true,true);

				} else {
					smartContext.setEnabled(false);
					webnearmepush.setEnabled(false);
					onlockScreen.setEnabled(false);
					RevealPlaceAndLocationService
							.getSharedPreferences()
							.edit()
							.putBoolean(
                                    RevealPlaceAndLocationService.uselnsBackgroundNotifications,
									false).commit();
					Intent newIntent = new Intent(MainApplication.getAppContext(),
							ScreenListenerService.class);
					MainApplication.getAppContext().stopService(newIntent);
				}
			}
		});
		lnsSources = (TextView) rootView.findViewById(R.id.lns_sources_caption);
		community_pages
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The scope collection is changed first, then setApplicationScopes and
						// updateFilter are called, so the list is filtered against the new set of
						// scopes.
						if (isChecked)
							NearWebpagesActivity
									.getApplicationScopes()
									.add(PlaceEntity.applicationScope_ordinary_homepage);
						else
							NearWebpagesActivity
									.getApplicationScopes()
									.remove(PlaceEntity.applicationScope_ordinary_homepage);

						NearWebpagesActivity.setApplicationScopes();
						NearWebpagesActivity.getAdapter().updateFilter();
					}
				});
		public_transport = (Switch) rootView.findViewById(R.id.public_transport);
		if (NearWebpagesActivity.getApplicationScopes().contains(
				PlaceEntity.applicationScope_Publictransport))
			public_transport.setChecked(true);
		public_transport
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// Same add-or-remove-then-refresh sequence as the community pages switch,
						// for the public transport scope.
						if (isChecked)
							NearWebpagesActivity
									.getApplicationScopes()
									.add(PlaceEntity.applicationScope_Publictransport);
						else
							NearWebpagesActivity
									.getApplicationScopes()
									.remove(PlaceEntity.applicationScope_Publictransport);

						NearWebpagesActivity.setApplicationScopes();
						NearWebpagesActivity.getAdapter().updateFilter();
					}
				});

	
		
		testdata = (Switch) rootView.findViewById(R.id.test_entites);
		
		// The test switch stays hidden unless the unlock flag is stored. Because the flag lives in
		// preferences, one unlock keeps the switch visible in every later dialog.
		if (RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
				NearPlacesNotificationCenter.showlnstestdataswitch, false))
			testdata.setVisibility(View.VISIBLE);
		else
			testdata.setVisibility(View.GONE);
		
		// Tapping the sources caption repeatedly unlocks the test data switch
		lnsSources.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Checks use equality, so each toast fires on exactly one tap. At 0 the flag is
				// committed before the switch is shown, which keeps it visible after the dialog is
				// reopened.
				testcountdown--;
				if (testcountdown==0){
					Toast.makeText(getActivity(), R.string.lns_show_test_data_done, Toast.LENGTH_LONG).show();
				RevealPlaceAndLocationService
				.getSharedPreferences()
				.edit()
				.putBoolean(
						NearPlacesNotificationCenter.showlnstestdataswitch,
						true).commit();
				testdata.setVisibility(View.VISIBLE);
				}
				
				if (testcountdown==5){
					Toast.makeText(getActivity(), R.string.lns_show_test_data_nearly, Toast.LENGTH_LONG).show();
				}
			}

			
		});
		

		// Checked state mirrors whether the test-entity scope is active; it is restored before the
		// listener is attached.
		if (NearWebpagesActivity.getApplicationScopes().contains(
				PlaceEntity.applicationScope_test_entity))
			testdata.setChecked(true);
		testdata.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Adds or removes the test-entity scope, then calls setApplicationScopes and
				// updateFilter in the same order as the other scope switches.
				if (isChecked)
					NearWebpagesActivity
							.getApplicationScopes()
							.add(PlaceEntity.applicationScope_test_entity);
				else
					NearWebpagesActivity
							.getApplicationScopes()
							.remove(PlaceEntity.applicationScope_test_entity);
				NearWebpagesActivity.setApplicationScopes();
				NearWebpagesActivity.getAdapter().updateFilter();
			}
		});
		return rootView;
	}

	/**
	 * Nothing runs when the fragment becomes visible or hidden.
	 */
	@Override
	public void onGettingVisible() {

	}

	@Override
	public void onGettingInvisible() {

	}



	/**
	 * A popup Dialog for settings in the Activity.
	 * 
	 * @param context
	 *            expects an Activity context to get getFragmentManager()
	 */
	public synchronized void popupSettingsDialog(Context context) {
		// The context must be a SherlockListActivity, or the cast throws ClassCastException. The
		// lookup by tag keeps a second dialog from being shown while one is already attached.
		Fragment prev = ((SherlockListActivity) context).getFragmentManager()
				.findFragmentByTag("settingslnsDialog_fragment");
		if (prev == null) {
			FragmentManager fm = ((SherlockListActivity) context).getFragmentManager();
			show(fm, "settingslnsDialog_fragment");
			// Runs the show transaction immediately, so a quick second call finds the fragment by
			// its tag instead of stacking a duplicate. The synchronized lock is held on this
			// dialog instance only.
			fm.executePendingTransactions();
		}

	}


}
