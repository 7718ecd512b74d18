/*
 * Shows a dialog for notification options: three checkboxes for light, vibration and sound, and a
 * spinner for the notification range. onCreateView reads a NotificationSettings object once and
 * shares it with every listener. Each listener changes one field and saves the whole object
 * through GcmRegistration, and a range change also calls GcmRegistration.updateRange().
 * popupGcmSettingsDialog shows the dialog on the current activity unless one with the same tag is
 * already attached.
 */
package com.zalnero.android.views.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.gcm.GcmRegistration;
import com.zalnero.android.gcm.NotificationSettings;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.IFragmentVisibility;

import java.util.ArrayList;
import java.util.List;

public class GcmSettingsDialog extends SherlockDialogFragment implements IFragmentVisibility {

	protected View rootView;
	protected ImageButton header_left_button;
	
	protected CheckBox notification_light_checkbox;
	protected CheckBox vibrate_checkbox;
	protected CheckBox sound_checkbox;
	protected Spinner notificationRange_spinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The look comes from the SettingDialog theme.
		setStyle(STYLE_NORMAL, R.style.SettingDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		//Fragment root
		rootView = inflater.inflate(R.layout.popup_gcmsetting, container, false);
		
		//Header	
		header_left_button = (ImageButton) rootView.findViewById(R.id.header_left_button);

		//Back-button -> dismiss Dialog
		header_left_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { GcmSettingsDialog.this.dismiss(); }
		});
				
		//Main Scroll-View

		final NotificationSettings settings = GcmRegistration.readNotificationSettings();
		
		notification_light_checkbox = (CheckBox) rootView.findViewById(R.id.notification_light_checkbox);
		vibrate_checkbox = (CheckBox) rootView.findViewById(R.id.vibrate_checkbox);
		sound_checkbox = (CheckBox) rootView.findViewById(R.id.sound_checkbox);
		
		notification_light_checkbox.setChecked(settings.light);
		// These are click listeners, not change listeners, so the setChecked calls above do not
		// trigger a save; only a user tap does.
		notification_light_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.light = notification_light_checkbox.isChecked();
				GcmRegistration.saveNotificationSettings(settings);				
			}
		});
		
		vibrate_checkbox.setChecked(settings.vibrate);
		vibrate_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.vibrate = vibrate_checkbox.isChecked();
				GcmRegistration.saveNotificationSettings(settings);				
			}
		});
		
		sound_checkbox.setChecked(settings.sound);
		sound_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.sound = sound_checkbox.isChecked();
				GcmRegistration.saveNotificationSettings(settings);				
			}
		});
		
		
		
		notificationRange_spinner = (Spinner) rootView.findViewById(R.id.notificationRange_spinner);
		List<String> list = new ArrayList<String>();
		Resources res = MainApplication.getAppContext().getResources();
		list.add(res.getString(R.string.notifications100m));
		list.add(res.getString(R.string.notifications1000m));
		list.add(res.getString(R.string.notifications5000m)); 
		list.add(res.getString(R.string.notifications10000m)); 
		list.add(res.getString(R.string.notifications20000m)); 
		// Five ranges are offered to everyone and a sixth only to registered users, so the list
		// length depends on registration.
		if (AndroidZalneroAPIHelper.isRegisteredUser()) {
			list.add(res.getString(R.string.notifications30000m));
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		notificationRange_spinner.setAdapter(dataAdapter);

		// If the range string from settings is not one of the entries, indexOf gives -1 and the
		// spinner keeps its default first position. For example, this happens with the sixth label
		// when the user is not registered.
		int index = list.indexOf(settings.getNotificationRangeString());
		if (index != -1) {
			notificationRange_spinner.setSelection(index);
		}
		
		notificationRange_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The entry text itself is the value handed to settings, so the range is set from
				// the string resources listed above.
				settings.setNotificationRange(parent.getItemAtPosition(pos).toString());
				GcmRegistration.saveNotificationSettings(settings);
				GcmRegistration.updateRange();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return rootView;
	}

	@Override
	public void onGettingVisible() {}
	
	@Override
	public void onGettingInvisible() {}
	
	/**
	 * The synchronized method and the tag lookup keep a second call from showing another copy.
	 * executePendingTransactions commits the show at once, so the next lookup already finds the
	 * fragment. The current activity context must be a SherlockFragmentActivity, or the cast
	 * fails.
	 */
	public synchronized void popupGcmSettingsDialog() {
		Fragment fragment = ((SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager().findFragmentByTag("gcmSettingsDialog_fragment");
        if (fragment == null) { // Make sure we don't open multiple fragments!
        	FragmentManager fm = ((SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager();
        	this.show(fm, "gcmSettingsDialog_fragment");
        	fm.executePendingTransactions();
        }
	}
}
