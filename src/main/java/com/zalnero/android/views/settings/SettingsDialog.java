/*
 * Builds the main settings dialog. onCreateView inflates the layout and wires each control to an
 * action elsewhere in the app: opening the notification or voucher dialog, toggling auto-pin and
 * web-map options, resetting the location cache, forcing an upload, checking deep-link handling,
 * clearing stored showcase state, sending feedback, inviting, rating, opening the website or a
 * social page, and logging out. The auto-pin and web-map switches appear only for registered
 * users. popupSettingsDialog shows one instance on the current activity, and getOpenFacebookIntent
 * chooses between an app link and a web link.
 */
package com.zalnero.android.views.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.github.amlcurran.showcaseview.ShotStateStore;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.dataproviders.PostingService;
import com.zalnero.android.deeplinks.DeepLinkReceiver;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.android.views.userquestions.InviteDialog;
import com.zalnero.android.views.userquestions.RatingUsageCounter;
import com.zalnero.android.views.voucher.VoucherDialog;

import de.ankri.views.Switch;

/**
 * The fields hold the views found in onCreateView and are reassigned each time the view is
 * created.
 */
public class SettingsDialog extends SherlockDialogFragment implements IFragmentVisibility {

	protected View rootView;
	protected Switch webMapSwitch;
	protected Switch autoPinZalnero;
	protected Button popup_settings_invite_button;
	protected Button popup_settings_rateus_button;
	protected Button popup_settings_feedback_button;
	protected Button popup_settings_facebook_button;
	protected Button popup_settings_website_button;
	protected Button popup_settings_logout_button;
	protected Button popup_settings_resetlocationcache_button;
	protected Button popup_settings_force_upload_now;
	protected Button popup_settings_fixReceivingDeeplinks_button;
	protected Button popup_setting_version_button;
	protected Button popup_settings_gcmsettings_button;
	protected Button popup_settings_reset_showcaseview_button;
	protected Button popup_voucher;
	
	protected TextView header_profile_textview;
	protected ImageButton backbutton;
	
	/**
	 * Runs before onCreateView; setHasOptionsMenu lets the fragment take part in the options menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The look comes from the SettingDialog theme.
		setStyle(STYLE_NORMAL, R.style.SettingDialog);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		//Fragment root
		rootView = inflater.inflate(R.layout.popup_settings, container, false);

		//Header
		//==========================================================================================
		header_profile_textview = (TextView) rootView.findViewById(R.id.header_profile_textview);   	
	   	header_profile_textview.setText(R.string.settings);

		backbutton = (ImageButton) rootView.findViewById(R.id.header_left_button);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { SettingsDialog.this.dismiss(); }});
		
		//Main Scroll-View
		//==========================================================================================


		popup_settings_gcmsettings_button = (Button) rootView.findViewById(R.id.popup_settings_gcm_settings);
		popup_settings_gcmsettings_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh GcmSettingsDialog is created on each tap; its popup method shows it only
				// if no fragment with its tag is already attached.
				new GcmSettingsDialog().popupGcmSettingsDialog();				
			}
		});
		
		popup_voucher = (Button) rootView.findViewById(R.id.popup_voucher);
		popup_voucher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoucherDialog.popupVoucherDialog(null);
			}
		});
		
		autoPinZalnero = (Switch) rootView.findViewById(R.id.popup_settings_autopin_switch);
		// The saved value is set before the listener is attached, so the initial setChecked does
		// not write it back to preferences.
		if (AndroidZalneroAPIHelper.isRegisteredUser()) {
			autoPinZalnero.setVisibility(View.VISIBLE);
			autoPinZalnero.setChecked(AutoPinSettings.isAutoPinOnPostEnabled());
			autoPinZalnero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AutoPinSettings.setAutoPinOnPost(isChecked);
				}
			});
		} else {
			// GONE rather than INVISIBLE, so the switch takes no space for users who are not
			// registered.
			autoPinZalnero.setVisibility(View.GONE);
		}

		webMapSwitch = (Switch) rootView.findViewById(R.id.popup_settings_webmap_switch);
		if (AndroidZalneroAPIHelper.isRegisteredUser()) {
			webMapSwitch.setVisibility(View.VISIBLE);
			// isWebMapEnabled already returns false when user data is not loaded; any other
			// exception here hides the switch.
			try {
				webMapSwitch.setChecked(WebMapSettings.isWebMapEnabled());
			} catch (Exception e) {
				e.printStackTrace();
				webMapSwitch.setVisibility(View.GONE);
			}
			webMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	final boolean isChecked) {
					try {
						// Turning the map off asks for confirmation first; turning it on writes at
						// once. Example: the user turns it off and taps cancel, so
						// setChecked(true) runs this listener again with isChecked true.
						// setWebMapPermission(true) then queues nothing, because the grant is
						// still enabled.
						if (!isChecked) {
							AlertDialog.Builder builder;
	        				// Below Ice Cream Sandwich the builder uses the plain activity
	        				// context; from that version on it wraps that context in the app's
	        				// dialog theme.
	        				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        					builder = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
	        				} else {
	        					builder = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
	        				}
							builder.setTitle(R.string.sure);
							builder.setMessage(R.string.disableWebMap);
							builder.setPositiveButton(R.string.yesimsure, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {	    
							    	// isChecked is false on this path, so this revokes the grant.
							    	WebMapSettings.setWebMapPermission(isChecked);
							    	dialog.dismiss();
							    }
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {	
							        // This puts the switch back on, which re-enters the listener
							        // as traced above. dialog.cancel() then also fires the cancel
							        // listener, which sets it on again.
							        webMapSwitch.setChecked(!isChecked);
							        dialog.cancel();
							    }
							});
							// Cancelling without a button, for example with the back key, also
							// restores the switch.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							    @Override
							    public void onCancel(DialogInterface dialog) {
							        webMapSwitch.setChecked(!isChecked);
							    }
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else {
							WebMapSettings.setWebMapPermission(isChecked);				
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failure while reading or applying the change hides the switch.
						webMapSwitch.setVisibility(View.GONE);
					}
				}
			});
		} else {
			webMapSwitch.setVisibility(View.GONE);
		}
		
		
		
		popup_settings_resetlocationcache_button = (Button) rootView.findViewById(R.id.popup_settings_resetlocationcache_button);
		popup_settings_resetlocationcache_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of these three action buttons shows a long toast first and then calls a
				// static service method on the UI thread.
				Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.reset_gps_cache_toast, Toast.LENGTH_LONG).show();
				RevealPlaceAndLocationService.forceResetGPS();
			}
		});
		
		popup_settings_force_upload_now = (Button) rootView.findViewById(R.id.popup_settings_force_upload_now);
		popup_settings_force_upload_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.sync_feedback_triggering_upload, Toast.LENGTH_LONG).show();
				PostingService.forceUploadNow();
			}
		});
		
		popup_settings_fixReceivingDeeplinks_button = (Button) rootView.findViewById(R.id.popup_settings_fixReceivingDeeplinks_button);
		popup_settings_fixReceivingDeeplinks_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.checking_system_deeplink_config, Toast.LENGTH_LONG).show();
				DeepLinkReceiver.ensureZalneroIsDefaultDeeplinkActivity();
			}
		});
		
		popup_settings_reset_showcaseview_button = (Button) rootView.findViewById(R.id.popup_settings_reset_showcaseview_button);
		popup_settings_reset_showcaseview_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the ShowcaseView store lets showcases already marked as shown be
				// displayed again. The sliding menu is then toggled and the dialog closed, which
				// requires the current activity to be a SlidingFragmentActivity.
				ShotStateStore shotStateStore = new ShotStateStore(MainApplication.getCurrentActivityAppContext());
				shotStateStore.clearStored();
				((SlidingFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSlidingMenu().toggle(); 				
				SettingsDialog.this.dismiss();
			}
		});
		
		popup_settings_feedback_button = (Button) rootView.findViewById(R.id.popup_settings_feedback_button);
		popup_settings_feedback_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatingUsageCounter.giveFeedbackViaEmail();
			}
		});		
		
		popup_settings_invite_button = (Button) rootView.findViewById(R.id.popup_settings_invite_button);
		popup_settings_invite_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invite may wait for the user data, so it runs off the main thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The activity context is read on the worker thread when it runs, not at
						// the moment of the tap.
						InviteDialog.invite(MainApplication.getCurrentActivityAppContext());
					}
				}).start();
			}
		});
		
		popup_settings_rateus_button = (Button) rootView.findViewById(R.id.popup_settings_rate_button);
		popup_settings_rateus_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatingUsageCounter.gotoPlayStore();
			}
		});
		
		popup_settings_feedback_button = (Button) rootView.findViewById(R.id.popup_settings_feedback_button);
		popup_settings_feedback_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatingUsageCounter.giveFeedbackViaEmail();
			}
		});	
		
		popup_settings_website_button = (Button) rootView.findViewById(R.id.popup_settings_website_button);
		popup_settings_website_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uriUrl = Uri.parse("http://www.exampleapp.example/");
			    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			    startActivity(launchBrowser);
			    
			}
		});
		
		popup_settings_facebook_button = (Button) rootView.findViewById(R.id.popup_settings_facebook_button);
		popup_settings_facebook_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent openFacebook = getOpenFacebookIntent(MainApplication.getCurrentActivityAppContext());
			    // Started through the fragment, while the intent itself was built with the current
			    // activity context from MainApplication.
			    startActivity(openFacebook);
			}
		});
		
		popup_settings_logout_button = (Button) rootView.findViewById(R.id.popup_settings_logout_button);
		popup_settings_logout_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout runs on the shared executor, off the UI thread.
				MainApplication.getExecutor().execute(new Runnable() {				
					@Override
					public void run() {
						AndroidZalneroAPIHelper.logout();
					}
				});
			}
		});
		
		popup_setting_version_button = (Button) rootView.findViewById(R.id.popup_setting_version_button);
		PackageInfo pInfo;
		try {
			// The version name comes from the package manager; if the lookup fails, the button
			// keeps the text from the layout.
			pInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			String version = pInfo.versionName;
			popup_setting_version_button.setText("EXAMPLEAPP " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		
		return rootView;
	}
	
	/**
	 * Uses the same guard as popupGcmSettingsDialog: synchronized plus a tag lookup, so repeated
	 * calls do not stack dialogs. executePendingTransactions makes the fragment findable right
	 * after show. The cast requires the current activity context to be a SherlockFragmentActivity.
	 */
	public synchronized void popupSettingsDialog() {
		Fragment fragment = ((SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager().findFragmentByTag("settingsDialog_fragment");
        if (fragment == null) { // Make sure we don't open multiple fragments!
        	FragmentManager fm = ((SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager();
        	this.show(fm, "settingsDialog_fragment");
        	fm.executePendingTransactions();
        }
	}

	@Override
	public void onGettingVisible() {	}

	@Override
	public void onGettingInvisible() { }
	
	/**
	 * getPackageInfo throws when the package is not installed. Any exception, not only that one,
	 * leads to the web address instead of the app link.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
		Intent intent;
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/PAGE_ID_PLACEHOLDER"));
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp"));
		}
		return intent;
	}
}
