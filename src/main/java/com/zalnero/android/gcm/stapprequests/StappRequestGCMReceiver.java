/*
 * Turns a JSON push-message body into a system notification. The public showNotification checks
 * and parses the body, then hands title and message to the private overload. That overload builds
 * the notification with two action buttons, each opening ZalneroMainActivity with the raw body
 * attached. Errors in either step are caught and printed, so a bad message produces no
 * notification and no exception.
 */
package com.zalnero.android.gcm.stapprequests;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.google.gson.Gson;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.worldannotation.request.GcmUserWorldAnnotationRequest;

public class StappRequestGCMReceiver {

	public static final int NOTIFICATION_ZALNERO_REQUEST = 675452787;
	/**
	 * Resolved once when the class loads, so MainApplication must already have its app context by
	 * then.
	 */
	private static Resources res = MainApplication.getAppContext().getResources();
	private String messageBody = null;

	public StappRequestGCMReceiver(String messageBody){
		this.messageBody = messageBody;
	}
	
	/**
	 * A null body does nothing. A body without the substring "guid" throws, the catch prints the
	 * error, and no notification is shown.
	 */
	public void showNotification(){
		try{
		if(messageBody != null){
			if(!messageBody.contains("guid")) {
				throw new Exception("wrong messageBody Protocol");
			}
			// Only the title and message fields of the parsed request are used here; the raw JSON
			// string is what travels on in the intents.
			GcmUserWorldAnnotationRequest userWorldAnnotationRequest = new Gson().fromJson(messageBody, GcmUserWorldAnnotationRequest.class);
			showNotification(userWorldAnnotationRequest.title,userWorldAnnotationRequest.message);
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void showNotification(String title, String message){
		try{
		NotificationManager mNotificationManager =(NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		String notificationTitle = title;
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(MainApplication.getAppContext())
			    .setSmallIcon(R.drawable.ic_stat_stapprequest)
			    .setContentTitle(notificationTitle)
			    .setAutoCancel(false);

		// Null and empty messages leave out both the body text and the expanded BigTextStyle, so
		// only the title shows. Otherwise the message is rendered as HTML in both places.
		if(message != null && !message.equals("")){
		    NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
		    			.bigText(Html.fromHtml(message));
		    mBuilder.setStyle(style);
		    mBuilder.setContentText(Html.fromHtml(message));
		}
				
	    Intent openPostingScreenIntent = new Intent(MainApplication.getAppContext(), ZalneroMainActivity.class);
	    openPostingScreenIntent.setAction("com.zalnero.action.postingview");
	    // The extra key is the request class's toString(), "class " plus its full name, so the
	    // receiving activity must read it with the same key.
	    openPostingScreenIntent.putExtra(GcmUserWorldAnnotationRequest.class.toString(), messageBody);

	    // Both PendingIntents use request code 0, but their intents have different actions, so
	    // Android keeps them as two separate PendingIntents. FLAG_UPDATE_CURRENT replaces the
	    // extras of an earlier matching one with this body.
	    PendingIntent openPostingScreenPendingIntent =
	    	    PendingIntent.getActivity(MainApplication.getAppContext(), 0, openPostingScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    mBuilder.addAction(R.drawable.ic_stat_addstapp, res.getString(R.string.new_stapp), openPostingScreenPendingIntent);

	    
	    Intent openBulkuploadIntent = new Intent(MainApplication.getAppContext(), ZalneroMainActivity.class);
	    openBulkuploadIntent.setAction("com.zalnero.action.bulkuploadview");
	    openBulkuploadIntent.putExtra(GcmUserWorldAnnotationRequest.class.toString(), messageBody);

	    PendingIntent openBulkuploadPendingIntent =
	    	    PendingIntent.getActivity(MainApplication.getAppContext(), 0, openBulkuploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    mBuilder.addAction(R.drawable.ic_stat_bulkupload, res.getString(R.string.bulkupload), openBulkuploadPendingIntent);

	    int color = res.getColor(R.color.zalnero_pink);
	    mBuilder.setColor(color);
	    
		// The fixed id allows updating the notification later on.
		mNotificationManager.notify(NOTIFICATION_ZALNERO_REQUEST, mBuilder.build());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
