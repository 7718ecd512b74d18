/*
 * Handles incoming deep links and checks which app the system uses to open them. receive reads the
 * link's path segments and hands the link to the invite, stapp-share or voucher processor; any
 * failure becomes a toast posted to the main thread. ensureZalneroIsDefaultDeeplinkActivity
 * compares the system's preferred activities against this package. If no app is the default, it
 * opens a chooser. If another app is the default, it sends the user to that app's settings page.
 * The static flags resetrequest and selectionrequest carry that flow across the trip to Settings,
 * and onResume consumes them.
 */
package com.zalnero.android.deeplinks;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.voucher.VoucherDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes incoming deep links and checks whether this app is the system's default handler for them.
 */
public class DeepLinkReceiver {

    /**
     * Bound to the main looper, so the error toast in receive runs on the UI thread whatever
     * thread receive was called from.
     */
    static final Handler mHandler = new Handler(Looper.getMainLooper());

    /*
	 * We need to check if the users system is correctly configured. 
	 */
	private static boolean resetrequest = false;
	/**
	 * Set by startSelector. onResume clears it only when no reset is pending.
	 */
	private static boolean selectionrequest = false;
	
	/**
	 * Dispatches the deep link of the intent to the invite, share or voucher processor.
	 * A malformed link is reported to the user in a toast.
	 * @param intent
	 */
	public static void receive(Intent intent) {
        // A malformed link and any exception thrown synchronously by a processor both land in the
        // catch below. A null intent or URI is silently ignored.
        try {

            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    // Segments exclude slashes. For example, "/voucher/ABC" yields ["voucher",
                    // "ABC"].
                    List<String> pathelements = data.getPathSegments();
                    // Matches an "invite" first path segment. For ".../invite/nick" the second
                    // segment "nick" is passed on.
                    if (pathelements.size() >= 2 && pathelements.get(0).equals("invite")) {
                        InviteProcessor.processInvite(pathelements.get(1));
                    } else if (pathelements.size() == 2 && pathelements.get(0).equals("stapp")) {
                        StappShareProcessor.processShareReceipt(data);
                    } else if (pathelements.size() == 2 && pathelements.get(0).equals("voucher")) {
                        VoucherDialog.processVoucherCodeLink(data);
                    } else {
                        // The message is the localized error text followed by the full URI, and it
                        // is what the toast shows.
                        throw new Exception(MainApplication.getAppContext().getString(R.string.linkmalformed) + " " + data.toString());
                    }

                }

            }
        }
        catch (final Exception e) {
            // The exception is final so the anonymous Runnable can capture it for the toast.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                      Toast.makeText(MainApplication.getCurrentActivityAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                     }
            });
            e.printStackTrace();
            return;
        }
    }


	 /**
	  * Sets the flag, then launches VIEW for the sample link so the system resolves it, offering a
	  * chooser when no default is set. No NEW_TASK flag is added, so the context must be an
	  * activity.
	  */
	 public static void startSelector(Context context){
		   selectionrequest = true;
		   Intent myapps = new Intent(Intent.ACTION_VIEW);
		   myapps.setData(Uri.parse("http://app.example/stapp"));
		   context.startActivity(myapps);
	}

	
	public static void ensureZalneroIsDefaultDeeplinkActivity(){
		
		String thisapppackagename = MainApplication.getAppContext().getPackageName();
		
		
		Intent myapps = new Intent(Intent.ACTION_VIEW);
		myapps.setData(Uri.parse("http://app.example/stapp"));
		
		// Flags 0 lists every activity that can handle VIEW for the sample URL. Each result's
		// package is then checked for a matching preferred activity.
		List<ResolveInfo> myapplist =  MainApplication.getCurrentActivityAppContext().getPackageManager().queryIntentActivities(myapps,0);
		

		// found means this app is the default. anyfound means some listed app is the default, and
		// packagenameresponsibleapp holds the last such package.
		boolean found = false;
		boolean anyfound = false;
		String packagenameresponsibleapp = null;
		// For each app able to open the link, looks for a preferred activity of that same
		// package whose filter matches the link. The loop stops early once this app is found to
		// be the default.
		for(int i =0;i< myapplist.size();i++){

		    	String packageName = myapplist.get(i).activityInfo.packageName;
		    	List<ComponentName> preferredactivities = new ArrayList<ComponentName>();
		    	PackageManager pm = null;
		 
		    	pm = MainApplication.getCurrentActivityAppContext().getPackageManager();
		 
		    	List<IntentFilter> outfilters = new ArrayList<IntentFilter>();
		    		// A null package name returns the preferred activities of all packages. The
		    		// two lists are filled in parallel, so filter j belongs to component j. The
		    		// lists are rebuilt on every outer pass.
		    		pm.getPreferredActivities(outfilters, preferredactivities, null);
		 
		    	for (int j = 0; j < preferredactivities.size(); j++) {
		    		ComponentName c = preferredactivities.get(j);
		    		// A hit needs the component to belong to the package under test and its filter
		    		// to match the sample intent. A negative match result means no match.
		    		if (packageName.equals(c.getPackageName())
		    				&& outfilters.get(j).match(null, myapps, false, "DeepLinkReceiver") >= 0) {
		    			anyfound = true;
		    			packagenameresponsibleapp = packageName;
		                if (thisapppackagename.equals(packageName)){
		                	found = true;
		                	break;
		                }
		     
		    		}
		 
		    	} 
		    	// Ends the outer loop too, since this app being the default settles the check.
		    	if (found == true){
		    		break;
		    	}
		}
		
		// No app is preferred for the link, so the chooser lets the user pick this app.
		if (found == false && anyfound == false){
			startSelector(MainApplication.getCurrentActivityAppContext());	
		}else if (found == false && packagenameresponsibleapp != null){
			


            // Final copy so the button listener can capture it.
            final String fpackagenameresponsibleapp = packagenameresponsibleapp;
            AlertDialog.Builder builder;

            // Below API 14 the dialog uses the plain context; from 14 up it uses the app's dialog
            // theme.
            if (android.os.Build.VERSION.SDK_INT < 14) {
                builder = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
            }else {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
            }


			builder.setTitle(R.string.alert_title_foreign_deeplink_receiver);
			builder.setMessage(R.string.alert_reset_app_instructions);
			builder.setCancelable(true);
			builder.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// Makes the next onResume, after the user comes back from the settings
							// page, reopen the selector.
							resetrequest = true;
							// Opens the other app's details page, where its default for this link
							// can be cleared.
							MainApplication.getCurrentActivityAppContext().startActivity(newAppDetailsIntent(MainApplication.getAppContext(), fpackagenameresponsibleapp));
							dialog.cancel();
						}
					});

			AlertDialog alert11 = builder.create();
			alert11.show();
			
		}else{
			
			// Reached only when found is true, because anyfound always sets
			// packagenameresponsibleapp.
			Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.checking_system_deeplink_config_successfully, Toast.LENGTH_LONG).show();
			
		}
	
		
	}
	
    /**
     * Picks the intent by API level. Level 9 and up uses the standard app-details action with a
     * "package:" URI. Level 8 and below target the InstalledAppDetails component with a
     * level-specific extra key. All variants add NEW_TASK.
     */
    private static Intent newAppDetailsIntent(final Context context, final String packageName) {
        final Intent result;
        if (Build.VERSION.SDK_INT >= 9) {
            result = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.setData(Uri.parse("package:" + packageName));
        } else if (Build.VERSION.SDK_INT == 8) {
            result = new Intent(Intent.ACTION_VIEW);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            result.putExtra("pkg", packageName);
        } else {
            result = new Intent(Intent.ACTION_VIEW);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            result.putExtra("com.android.settings.ApplicationPkgName",
                    packageName);
        }

        return result;
    }
    
    /**
     * Trace: after OK in the dialog, resetrequest is true. On resume it is cleared and
     * startSelector sets selectionrequest. On the next resume selectionrequest is cleared.
     */
    public static void onResume(){
        if (resetrequest == true){
            resetrequest = false;
            startSelector(MainApplication.getCurrentActivityAppContext());
        }else if(selectionrequest == true){
            selectionrequest = false;
        }
    }


	
}
