package com.zalnero.android.views.share.outbound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.Menu;
import com.zalnero.android.views.settings.WebMapSettings;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.worldannotation.WorldAnnotation;

import org.springframework.social.MissingAuthorizationException;

/***
 * Will show a webview with the pin or pins that shall be shared.
 */
@Deprecated
public class WebViewShareDialog extends SherlockDialogFragment {

	// ------------------------------------------------------------------------------------------------------------------------------
	// Variables / Objects
	// ------------------------------------------------------------------------------------------------------------------------------
	private View rootView;
	private ImageButton header_left_button;
	private Button shareButton;
	private WebView webview;

	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private Resources res = MainApplication.getAppContext().getResources();

	private static final String	additionalParameters = "?viewtype=webview";
	private static WorldAnnotation worldAnnotation = null;
	/**
	 * Set by share() before the dialog is shown and read in onCreateView to decide which radio
	 * buttons appear. dismiss() clears both, so they describe only the share currently open.
	 */
	private static UserNickname userNickName = null;

	private RadioButton singleStappButton = null;
	private RadioButton myPinsButton = null;
	private RadioButton myZalneroButton = null;

	/**
	 * share() reuses this one instance until dismiss() sets it back to null.
	 */
	private static WebViewShareDialog thisDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
		
		// TODO: check if this is the right way to do it
		// Check if user is already loggedin
		try {
			// The return value is ignored; only the exception matters here. A user who is not
			// logged in makes it throw, and the dialog closes at once.
			AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
		} catch (MissingAuthorizationException e) {
			// In case user is not logged in, close the dialog
			dismiss();
		}
	}

	@Override
	public void dismiss()
	{
		// the views only exist once onCreateView has run
		if (webview != null)
		{
			webview.setVisibility(View.INVISIBLE);

			singleStappButton.setChecked(false);
			myPinsButton.setChecked(false);
			myZalneroButton.setChecked(false);
			
			singleStappButton.setVisibility(View.GONE);
			myPinsButton.setVisibility(View.GONE);
			myZalneroButton.setVisibility(View.GONE);
			
			shareButton.setEnabled(false);
		}
		// Clearing the static state makes the next share() call start from empty fields and build
		// a fresh dialog.
		worldAnnotation = null;
		userNickName = null;
		thisDialog = null;
		
		super.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		worldAnnotation = null;
		userNickName = null;
		thisDialog = null;
	}

	// ------------------------------------------------------------------------------------------------------------------------------
	// onCreateView provides our custom layout
	// ------------------------------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.popup_sharestappz, container, false);//Use inflater to inflate the layout

		header_left_button = (ImageButton) rootView.findViewById(R.id.header_left_button);
		header_left_button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss(); } });

		shareButton = (Button) rootView.findViewById(R.id.shareButton);
		final RadioGroup radioGroup1 = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
		// Every option loads its page, shows the webview and enables the share button. Until an
		// option is checked, the share button stays as the layout defines it.
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.singleStapp:
						webview.loadUrl("http://www.google.com");
						webview.setVisibility(View.VISIBLE);
						shareButton.setEnabled(true);
						break;
					case R.id.myPins:
						// additionalParameters appends "?viewtype=webview" to the map address.
						webview.loadUrl("https://maps.example/" + userNickName.uniqueNickName + "/pins" + additionalParameters);
						webview.setVisibility(View.VISIBLE);
						shareButton.setEnabled(true);
						break;
					case R.id.myZalnero:
						webview.loadUrl("https://maps.example/" + userNickName.uniqueNickName + "/zalnero" + additionalParameters);
						webview.setVisibility(View.VISIBLE);
						shareButton.setEnabled(true);
						break;
				}
			}
			
		});
		
		// Get the webview view whe the loading will be shown in
		webview = (WebView) rootView.findViewById(R.id.webview);

		// and use of java script in this view
		final WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		singleStappButton = (RadioButton) rootView.findViewById(R.id.singleStapp);
		myPinsButton = (RadioButton) rootView.findViewById(R.id.myPins);
		myZalneroButton = (RadioButton) rootView.findViewById(R.id.myZalnero);
		
		
		// Four cases. Only an annotation offers the single stapp. Only a nickname offers pins and
		// zalnero. Both, where the annotation is by another user and not saved by you, offers the
		// single stapp. Both, where it is your own or saved, offers all three with none checked.
		// share() refuses the case where both are null.
		if (userNickName == null && worldAnnotation != null)
		{
			// single stapp selected!
			singleStappButton.setVisibility(View.VISIBLE);
			// Checking here fires the group listener registered above, so webview must already be
			// assigned by this point.
			singleStappButton.setChecked(true);
			myPinsButton.setVisibility(View.GONE);
			myZalneroButton.setVisibility(View.GONE);
		} else if(userNickName != null && worldAnnotation == null)
		{
			// sharing the user's pins needs the web map to be enabled
			if (WebMapSettings.isWebMapEnabled() == false)
			{
				// dismiss() also clears the static nickname and annotation.
				webMapMustBeEnabled();
				// And close this dialog then
				dismiss();
				return rootView;
			}

			singleStappButton.setVisibility(View.GONE);
			myPinsButton.setVisibility(View.VISIBLE);
			myZalneroButton.setVisibility(View.VISIBLE);
		} else if(userNickName != null && worldAnnotation != null && !worldAnnotation.annotatingUserNickName.uniqueNickName.equals(userNickName.uniqueNickName) && worldAnnotation.isSavedByYou() == false)
		{
			singleStappButton.setVisibility(View.VISIBLE);
			singleStappButton.setChecked(true);
			myPinsButton.setVisibility(View.GONE);
			myZalneroButton.setVisibility(View.GONE);
		} else if(userNickName != null && worldAnnotation != null && (worldAnnotation.annotatingUserNickName.uniqueNickName.equals(userNickName.uniqueNickName) || worldAnnotation.isSavedByYou() == true))
		{
			singleStappButton.setVisibility(View.VISIBLE);
			myPinsButton.setVisibility(View.VISIBLE);
			myZalneroButton.setVisibility(View.VISIBLE);
		}	
		return rootView;
	}

	// ------------------------------------------------------------------------------------------------------------------------------
	// Dialog Creation Logic
	// ------------------------------------------------------------------------------------------------------------------------------
	@Deprecated
	private static void share(WorldAnnotation worldAnnotationParam, UserNickname currentUserNickNameParam)
	{
		// A null nickname falls back to the signed-in user's nickname. If the user data is still
		// loading, it stays null.
		if (currentUserNickNameParam == null && AndroidZalneroAPIHelper.isRegisteredUser())
		{
			// no user nick has been entered but we are already signed in
			// so use the user nick of the currently signed in user
			try
			{
				currentUserNickNameParam = AndroidZalneroAPIHelper.getUserData().userNickName;
			} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e)
			{
				// do nothing, we will just see until the data is loaded
			}
		}

		// With neither a nickname nor an annotation there is nothing to share.
		if (currentUserNickNameParam == null && worldAnnotationParam == null)
		{
			// don't do anything, this is an invalid call
			return;
		}

		userNickName = currentUserNickNameParam;
		worldAnnotation = worldAnnotationParam;

		if (thisDialog == null)
		{
			// now create the dialog
			thisDialog = new WebViewShareDialog();
		}

		// check whether the dialog is already existing so we don't create a new one
		android.support.v4.app.Fragment prev = ((SherlockFragmentActivity)MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager().findFragmentByTag("shareZalneroDialog_fragment");
		// If a fragment with this tag is already attached, nothing is shown again. The new fields
		// only take effect the next time onCreateView runs.
		if (prev == null)
		{
			// The current activity must be a SherlockFragmentActivity, or this cast throws.
			FragmentManager fm = ((SherlockFragmentActivity)MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager();
			thisDialog.show(fm, "shareZalneroDialog_fragment");
			// needed in order that later code has this already executed
			fm.executePendingTransactions();
		}
	}

	/**
	 * Explains that the web map is off. OK slides the menu open and opens the settings dialog. The
	 * current activity must be a ZalneroMainActivity.
	 */
	private static void webMapMustBeEnabled()
	{
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));

		myAlertDialog.setTitle(R.string.webmap);
		myAlertDialog.setMessage(R.string.webmap_must_be_enabled);

		myAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.dismiss();

				// now open the menu and the settings dialog
				((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).getMenu().slidingMenu.toggle();

				Menu.openSettingsDialog();

			}
		});

		// show it
		myAlertDialog.create().show();
	}
}
