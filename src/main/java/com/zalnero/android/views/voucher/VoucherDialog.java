/*
 * Shows a dialog where a signed-in user types a voucher code, or receives one through a deep link,
 * checks it against the server off the UI thread, and lists the features the account holds. The
 * entry points popupVoucherDialog and processVoucherCodeLink share one static dialog instance and
 * a static pending code. onCreateView consumes that pending code by filling the field and clicking
 * the check button. Text edits drive the field's icons and the button's visibility, and codes
 * under eight characters are rejected locally. Background work runs on the application executor
 * and hands every view change back to the main thread through the shared Handler.
 */
package com.zalnero.android.views.voucher;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.user.Feature;
import com.zalnero.user.UserData;
import com.zalnero.user.VoucherResponse;

import java.net.ConnectException;
import java.util.List;

import org.springframework.social.MissingAuthorizationException;

/**
 * A popup for entering a voucher code.
 */

public class VoucherDialog extends SherlockDialogFragment implements IFragmentVisibility {

    /**
     * Handler bound to the main looper; static so the static deep-link entry point can also post
     * work to the UI thread.
     */
    protected static final Handler mHandler = new Handler(Looper.getMainLooper());
    
    private EditText voucherField;
    private Button voucherCheckButton;
    private LinearLayout voucherFeatures;
    private TextView status;

    /**
     * Code from a deep link that is waiting to be submitted; static so it persists until a view
     * exists to receive it, and set back to null once used or when the field is cleared.
     */
    private static String voucherLinkCode = null;
    
    protected ImageButton header_left_button;
    
    /**
     * Single dialog instance reused by popupVoucherDialog, created lazily on its first call.
     */
    private static VoucherDialog thisDialog = null;
    
    protected View view;
    /**
     * Resolved at construction from the application context, so it is usable before the fragment
     * is attached.
     */
    protected Resources res = MainApplication.getAppContext().getResources();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setStyle(STYLE_NORMAL, R.style.SettingDialog);

        // hasAnyRole reports a missing login by throwing MissingAuthorizationException, and in
        // that case the dialog closes itself at once.
        try {
        	AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(new AuthorisationTypes[] { AuthorisationTypes.AUTHENTICATED_USER });
        } catch (MissingAuthorizationException e) {
        	dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	view = inflater.inflate(R.layout.popup_voucher, container, false);
    	
        header_left_button = (ImageButton) view.findViewById(R.id.header_left_button);
        header_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
			    dismiss();
			}
        });
        
        voucherCheckButton = (Button) view.findViewById(R.id.voucherCheckButton);
        
        voucherCheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button is visible only after checkCode passed, so the text sent here has at
				// least eight characters.
				verifyVoucherCode(voucherField.getText().toString());
			}
        });
        
        voucherField = (EditText)view.findViewById(R.id.voucherField);
        // Compound drawables need bounds before setCompoundDrawables; the get*Drawable helpers set
        // them to the intrinsic size.
        voucherField.setCompoundDrawables(getVoucherDrawable(), null, null, null);
        voucherField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Three states: empty text resets the icon and drops any pending link code; one to
				// seven characters hides the button and shows the red cross; eight or more shows
				// the green tick and the check button. For example, "ABCD1234" has length 8, so it
				// reaches the last branch.
				if (s.length() == 0) {
					voucherCheckButton.setVisibility(View.GONE);
					voucherField.setCompoundDrawables(getVoucherDrawable(), null, null, null);
					voucherLinkCode = null;
				}
				else if (!checkCode(s)) {
					voucherCheckButton.setVisibility(View.GONE);
					voucherField.setCompoundDrawables(getVoucherDrawable(), null, getNotOkDrawable(), null);
				}
				else {
					voucherCheckButton.setVisibility(View.VISIBLE);
					voucherField.setCompoundDrawables(getVoucherDrawable(), null, getOkDrawable(), null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
        });
        
        voucherField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch inside the rightmost cross-icon width plus 10 pixels counts as a tap on
				// the clear icon. With a 300 px field and a 48 px icon, any x above 242 clears the
				// text. Returning false lets the EditText still handle the touch as usual.
				if(event.getX() > v.getWidth() - getNotOkDrawable().getIntrinsicWidth() - 10){ //Icon clear text
					voucherLinkCode = null;
					voucherField.setText("");
				}
				return false;
			}
		});
        
        voucherFeatures = (LinearLayout)view.findViewById(R.id.voucher_features_layout);
        // Registered users get a fixed local entry added before the server features arrive.
        if (AndroidZalneroAPIHelper.isRegisteredUser()) {
        	Feature defaultFeature = new Feature();
        	defaultFeature.name = "30 km range for registered user";
        	defaultFeature.featureId = "default_1";
        	addFeatureToLinearLayout(defaultFeature);
        }
        
        status = (TextView) view.findViewById(R.id.status);
        // Blanks the status line ten seconds after the view is created, whatever it shows by then.
        mHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				status.setText("");
			}}, 10000);//Status line ends up always empty.
        
        loadCurrentFeaturesFromUserData();
        // Runs last so the field and button already exist; a code that arrived by deep link before
        // the view was built is submitted here.
        setVoucherLinkCode();
        
        return view;
    }
    
    /**
     * Acts only when a link code is pending and the views are built. performClick goes through the
     * same listener as a manual tap, so verification starts from here. Clearing the code
     * afterwards stops a second submission.
     */
    public void setVoucherLinkCode() {
    	if (voucherLinkCode != null) {
    		if (voucherField != null && voucherCheckButton != null) {
    			voucherField.setText(voucherLinkCode);
    			voucherCheckButton.performClick();
    			voucherLinkCode = null;
    		}
    	}
    }
    
    /**
     * Get all current features from user data and display them.
     */
    private void loadCurrentFeaturesFromUserData() {
    	MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (AndroidZalneroAPIHelper.isRegisteredUser()) {
					// Polls up to five times, 300 ms apart (about 1.5 s in total), because
					// getUserData throws UserDataNotYetLoadedException until the store is filled;
					// a null result or a null feature list also counts as a miss.
					int counter = 5; 
					while(counter > 0) {
						try {
							UserData ud;
							ud = AndroidZalneroAPIHelper.getUserData();
							if (ud != null && ud.features != null) {
								for (final Feature f : ud.features) {
									// Each feature is posted to the main thread separately,
									// because views may only be changed there.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											status.setText("");
											addFeatureToLinearLayout(f);
										}
									});
								}
								// Leaves the polling loop after the first successful read.
								return;
							}
						} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {}
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							// ignore
						}
						counter--;
					}
				}
			}
    	});
    }
    
    private void addFeatureToLinearLayout(Feature feature) {
		
    	// A new view is built on each call, tagged with the feature id and appended to the bottom
    	// of the list.
    	CheckedTextView ctv = new CheckedTextView(MainApplication.getCurrentActivityAppContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ctv.setLayoutParams(lp);
		ctv.setCheckMarkDrawable(getOkDrawable());
		ctv.setText(feature.name);
		ctv.setTag(feature.featureId);
		ctv.setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.zalnero_lightblack));
		
		voucherFeatures.removeView(ctv);
		voucherFeatures.addView(ctv);
    }
    
    private void verifyVoucherCode(final String code) { 
    	// Shows a blocking dialog before the request; every path in the worker dismisses it on the
    	// main thread.
    	final Dialog blocker = BlockingDialog.showBlockingDialog(1);
    	
    	MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {

					final VoucherResponse response = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().verifyVoucherCode(code);
					
					// A null response, or one whose isValid is not true, is turned into an
					// exception, so the generic handler below shows response.message, or the
					// unknown-error string when that message is null.
					if (response == null) {
						throw new Exception();
					}
					
					if (response.isValid != true) {
						throw new Exception(response.message);
					}
					
					// The UI update is posted, and the user-data refresh then runs on this worker
					// thread without waiting for it.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							blocker.dismiss();
							setNewFeatures(response.features);
						}
					});
					
					// Start loading new features into userdata store.
					AndroidZalneroAPIHelper.checkIfnewUserProfileAndDataIsAvailable();
					
				} catch (ConnectException e) {
					// Connection failures get a fixed localized message instead of the exception
					// text.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							blocker.dismiss();
							showError(MainApplication.getAppContext().getString(R.string.connection_error));
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					final String emessage = e.getMessage();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							blocker.dismiss();
							
							String message = emessage;
							if (emessage == null) {
								message = MainApplication.getAppContext().getString(R.string.unknown_error);
							}
							
							showError(message);
						}
						
					});
				}
			}
		});
    }
    
    /**
     * Resets the field to its empty state, hides the check button and appends the features the
     * voucher granted.
     */
    private void setNewFeatures(List<Feature> features) {
    	status.setText(res.getString(R.string.loading_new_features));
    	voucherField.setText("");
		voucherField.setCompoundDrawables(getVoucherDrawable(), null, null, null);
		voucherCheckButton.setVisibility(View.GONE);
    	
    	for (Feature feature : features) {
    		addFeatureToLinearLayout(feature);
    	}
    	
    	status.setText("");
    }
    
    /**
     * Shows the message, marks the field with the red cross and blanks the status five seconds
     * later.
     */
    private void showError(String message) {
    	status.setText(message);
    	voucherField.setCompoundDrawables(getVoucherDrawable(), null, getNotOkDrawable(), null);
    	mHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				status.setText("");
			}}, 5000);//Status line ends up always empty.
    }
    
    /**
     * Voucher-codes must have a length of at least 8 characters
     */
    private boolean checkCode(CharSequence s) {
    	// Length is the only local check; the content of the code is left to verifyVoucherCode.
    	if (s.length() >= 8) return true;
    	else return false;
    }
    
	@Override
	public void onGettingVisible() {}

	@Override
	public void onGettingInvisible() {}
	
	/**
	 * Must run on the main thread because it shows a fragment. If the dialog is already attached,
	 * the pending link code is submitted right away; otherwise onCreateView does it. The dialog is
	 * shown only when no fragment with this tag exists, and executePendingTransactions attaches it
	 * synchronously so showError below finds its views. A null or empty message skips the error
	 * display.
	 */
	public static void popupVoucherDialog(String message) {
		if (thisDialog == null) {
			thisDialog = new VoucherDialog();
		}
		
		if (thisDialog.isAdded()) {
			thisDialog.setVoucherLinkCode();
		}
		
		// Expects the current activity to be a SherlockFragmentActivity; any other type makes this
		// cast throw.
		final SherlockFragmentActivity currentActivity = (SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext();
		Fragment voucherFragment = (Fragment) currentActivity.getSupportFragmentManager().findFragmentByTag("voucherDialog_fragment");
		if (voucherFragment == null) {
			final FragmentManager fm = ((SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager();
			thisDialog.show(fm, "voucherDialog_fragment");
			fm.executePendingTransactions();
		}
				
		if (message != null && message.equals("") != true) {
			thisDialog.showError(message);
		}
	}
	
	/**
	 * Receives a deeplinked link containing a voucher code. Processes them and displays the VoucherDialog
	 * 
	 * @param data The uri of voucher link.
	 */
	public static void processVoucherCodeLink(Uri data) throws Exception {
		Log.v("VoucherDeepLink", "Voucher Link share is formed correct: " + data.toString());
		
		// The code is the second path segment: for the path /voucher/ABCD1234, getPathSegments
		// returns ["voucher", "ABCD1234"], and index 1 gives ABCD1234. A path with fewer than two
		// segments throws IndexOutOfBoundsException to the caller.
		final String voucherCode = data.getPathSegments().get(1);
		
		try {
			// Any exception from the role check is swallowed, so processing continues even without
			// a login.
			AndroidZalneroAPIHelper.getAuthorisationChecker().hasRole(new AuthorisationTypes[] { AuthorisationTypes.AUTHENTICATED_USER });
		}
		catch (Exception e) {
			//Not logged in.
		}

		// All UI interactions must happen from UI thread, so we post the rest to the main thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Stored before the popup so that setVoucherLinkCode finds it, whether it runs
					// directly or from onCreateView.
					voucherLinkCode = voucherCode;
					popupVoucherDialog("");
				} catch (Exception e) {
					// Any failure while showing the dialog is reported to the user as a malformed
					// link.
					Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.linkmalformed, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	private static Drawable getOkDrawable() {
		// mutate gives this drawable its own state, so the color filter does not tint other users
		// of the same resource; each call builds a new instance.
		Drawable d = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_accept).mutate();		
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// MULTIPLY with opaque green keeps only the icon's green channel.
		d.setColorFilter(0xFF00FF00, android.graphics.PorterDuff.Mode.MULTIPLY);
		return d;
	}
	
	private static Drawable getNotOkDrawable() {
		Drawable d = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_cancel).mutate();
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// The color resource is read as a string and parsed into an int for the filter.
		int red = Color.parseColor(MainApplication.getAppContext().getString(R.color.reveal_inputcontrols_icontint));
		d.setColorFilter(red, android.graphics.PorterDuff.Mode.MULTIPLY);
		return d;
	}
	
	private static Drawable getVoucherDrawable() {
		Drawable d = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_voucher).mutate();
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Same string-then-parse lookup as the red tint, here for the voucher icon's color.
		int pink = Color.parseColor(MainApplication.getAppContext().getString(R.color.zalnero_pink));
		d.setColorFilter(pink, android.graphics.PorterDuff.Mode.MULTIPLY);
		return d;
	}
}
