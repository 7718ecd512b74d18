/*
 * Shows a dialog that cannot be cancelled, with the terms text built as HTML from string
 * resources, including links to the terms and privacy pages. Accepting records this in
 * MainApplication, then waits briefly on the app executor and force-submits the best last location
 * if it has a current location.
 */
package com.zalnero.android.views.userauth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.gcm.LocationUpdateSubmitter;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;

public class PopupTermsAccept {

	public static void popAsktermsAcceptIfNeeded()
	{
		AlertDialog.Builder myAlertDialog;

		Resources res = MainApplication.getAppContext().getResources();

		Spanned text;
		// Html.fromHtml turns the <br> tags into line breaks and the anchors into URL spans that
		// point at the terms and privacy link resources.
		text = Html.fromHtml(
				res.getString(R.string.accept_terms_text1) + "<br>" +
				"- " + res.getString(R.string.accept_terms_text2) + " <a href='"+res.getString(R.string.terms_link)+"'>"+res.getString(R.string.terms)+"</a>" + "<br>" +
				"  " + res.getString(R.string.and_the) + " " + " <a href='"+res.getString(R.string.privacy_link)+"'>"+res.getString(R.string.privacy)+"</a>" + "<br>" +
				"- " + res.getString(R.string.accept_terms_text3) + "<br>" +
				"- " + res.getString(R.string.accept_terms_text4) + "<br>"
				);

		// Below Ice Cream Sandwich the builder gets the plain activity context; from then on it is
		// wrapped with the default dialog style.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			myAlertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
		} else {
			myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
		}

		myAlertDialog.setTitle(R.string.accept_terms_title);

		// it cannot be canceled, the terms have to be accepted
		myAlertDialog.setCancelable(false);

		myAlertDialog.setMessage(text);

		myAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

				// now we accepted we really do not want to see it again
				((MainApplication)MainApplication.getAppContext()).setTermsAccepted();

				// now also submit the best last location
				// in a background thread
				MainApplication.getExecutor().execute(new Runnable() {

					public void run() {
						// short delay before the last location is requested

						try {
							Thread.sleep(300);

							LocationUpdate lu = RevealPlaceAndLocationService.getorRequestBestLastLocation();
							// Each level is checked because the update, its location or its
							// current location may be null, and then nothing is submitted.
							if (lu != null 
								&& lu.location != null
								&& lu.location.currentlocation != null)
							{
								LocationUpdateSubmitter.forcesubmit(lu);
							}
						} catch (InterruptedException e) {
							// An interrupted sleep skips the location submission entirely.
							e.printStackTrace();
						}

					}

				});
			}

		});

		AlertDialog alert = myAlertDialog.show();

		// Make the textview clickable. Must be called after show()
		((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}


}
