/*
 * Receives Google Cloud Messaging intents on a background worker thread, turns each regular data
 * message into an Android status-bar notification, and then releases the wake lock held by the
 * broadcast receiver. onHandleIntent filters by message type and passes the "message" extra to
 * parseAndShowGcmMessage, which reads a numeric code and a colon-separated payload and dispatches
 * to one show or check method per code. Most show methods follow one pattern: they build a
 * PendingIntent into the main activity, read the user's NotificationSettings, and apply light,
 * vibration and sound. Vibration and sound are throttled by a shared counter kept in
 * GcmRegistration. Messages that fail to parse fall back to StappRequestGCMReceiver, and
 * showNormalNotification also posts a rate-limited refresh event on the application event bus.
 */
package com.zalnero.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.gcm.stapprequests.StappRequestGCMReceiver;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.events.NewMaxRangeGrantedEvent;
import com.zalnero.android.views.events.NewZalneroNotification;
import com.zalnero.generaldatatypes.UserNickname;

public class GcmIntentService extends IntentService {
	
	private static String TAG = GcmIntentService.class.getSimpleName();
	/**
	 * Reassigned from the system service in each show method before use;
	 * checkUpdateZalneroNotification and dismissNotifications use local managers instead.
	 */
	private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Minimum gap in milliseconds (10 × 1000 = 10 s) between two refresh events posted by
     * refreshDataInCertainIntervalls.
     */
    private static long REFRESH_TRESHOLD = 10*1000;
    
    /**
     * Fixed notification IDs: posting again with the same ID replaces the earlier notification of
     * that kind instead of stacking a new one. Codes 1, 2 and 6 all go through
     * showNormalNotification and therefore share the NEWSTAPP_NEARME slot.
     */
    public static final int NOTIFICATION_ID_NEWSTAPP_NEARME = 39412384;
    public static final int NOTIFICATION_ID_STAPP_OF_THE_DAY = 39412385;
    public static final int NOTIFICATION_UPDATE_APP = 39412386;
    public static final int NOTIFICATION_ID_NEWCOMMENT = 39412387;
    public static final int NOTIFICATION_ID_USERCHECKIN = 39412389;
    public static final int NOTIFICATION_ID_INVITATIONACCEPTED = 39412388;

	/**
	 * Resolved once per service instance from the application context; every user-visible string
	 * except the check-in texts comes from here.
	 */
	Resources res = MainApplication.getAppContext().getResources();
    /**
     * Time of the last posted refresh event; starting at 0 means the first call on a new instance
     * always passes the threshold.
     */
    private long lastRefreshHappened = 0;
	
    /**
     * IntentService requires a name for its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty bundles are skipped entirely, but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Just ignore
             * any message types you're not interested in, or that you don't
             * recognize. 
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
            	// Only regular data messages reach the parser; send errors, deleted-message
            	// notices and unknown types produce no notification.
            	parseAndShowGcmMessage(extras);

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     *  take messagecode an build up header strings
     *  these are then given to building up appropriate notification
     *  
     *  messageheaders (add new when needed):
     *  1: new zalnero near you
     *  2: new stapp near you
     *  
     *  
     *  
     * @param extras
     */
    private void parseAndShowGcmMessage(Bundle extras) {
		
    	String messageBody = extras.getString("message");
    	
    	try{
    		// The body is expected as "header#code:var1:var2...". For example
    		// "h#5:g1:Ann:ann:Bob:bob" yields code 5 and the variables [g1, Ann, ann, Bob, bob]. A
    		// null body or one without '#' throws inside this try and ends in the
    		// StappRequestGCMReceiver fallback.
    		String[] allAfterMessageHeader = messageBody.split("#");
    		// message header (before '#')
        	String messageHeader = allAfterMessageHeader[0];
        	
        	// check for payload (divided by :)
        	String[] payloadStrings = allAfterMessageHeader[1].split(":");
        	// The array is one shorter than the split because the first element is the code.
        	// String.split drops trailing empty strings, so "h#1:" gives payloadStrings ["1"] and
        	// a zero-length variable array; indexing into it then throws and triggers the
        	// fallback.
        	String[] payloadVariables = new String[payloadStrings.length-1];
        	
        	// server always writes the messagecode first --> we take those off
        	for(int i = 1; i<payloadStrings.length;i++)
        	{
        		payloadVariables[i-1] = payloadStrings[i];
        	}

        	// retrieve messagecode 
        	Integer messageCodeInteger = Integer.parseInt(payloadStrings[0]);
    	
        	String shownMessage;
        	String title;
        	// Catch order matters: a non-numeric code, or a non-numeric number in codes 4 and 7,
        	// raises NumberFormatException, which is caught first and drops the message silently.
        	// Every other exception, including the explicit payload checks below, leads to the
        	// fallback notification.
        	switch(messageCodeInteger){
        	
        	case 1:
        		// This only catches an explicitly empty first field such as "h#1::x"; a missing
        		// field throws ArrayIndexOutOfBoundsException instead, which ends in the same
        		// fallback.
        		if(payloadVariables[0].equals(""))
        			throw new Exception("payload missing on messagecode " + messageCodeInteger);
        		String nickName = payloadVariables[0];
        		int notificationCount = GcmRegistration.getNotificationCount();
        		// The counter is read before showNormalNotification increments it, so with a count
        		// of 3 the "and others" wording is used, while counts up to 2 name only the single
        		// poster.
        		if(notificationCount > 2)
        			shownMessage = String.format(res.getString(R.string.xyz_and_others_posted_a_new_zalnero_near_you), nickName);
        		else
        			shownMessage = String.format(res.getString(R.string.xyz_has_posted_a_new_stapp_near_you), nickName);  
        		showNormalNotification(res.getString(R.string.notification_title), shownMessage);
        		break;
        		
        	case 2:
        		shownMessage = res.getString(R.string.new_stapp_around);
        		showNormalNotification(res.getString(R.string.notification_title), shownMessage);
        		break;
        		
        	case 3:
        		
        		// Expects exactly three fields: world-annotation GUID, nickname and unique
        		// nickname of the elected user.
        		if(payloadVariables.length != 3)
        			throw new Exception("payload missing on messagecode " + messageCodeInteger);
        		UserNickname stapperOfTheDay =  new UserNickname();
        		String wagGuid = payloadVariables[0];
    			stapperOfTheDay.nickName = payloadVariables[1];
				stapperOfTheDay.uniqueNickName = payloadVariables[2];
				
    			showStappOfTheDayNotification(wagGuid, stapperOfTheDay);
        		
        		break;
        	case 4: // update app
        	
        		if(payloadVariables.length != 1)
        			throw new Exception("payload missing on messagecode " + messageCodeInteger);
        		// A non-numeric version is a NumberFormatException and is dropped silently rather
        		// than falling back.
        		int latestversion = Integer.parseInt(payloadVariables[0]);
        		checkUpdateZalneroNotification(latestversion);
        		
        		break;
        	case 5: // new comment
        		// Field order: annotation GUID, owner nickname, owner unique nickname, commenter
        		// nickname, commenter unique nickname.
        		if(payloadVariables.length != 5)
        			throw new Exception("payload missing on messagecode " + messageCodeInteger);
        		UserNickname waOwner = new UserNickname();
        		UserNickname commenter = new UserNickname();
        		String worldAnnotationGuid = payloadVariables[0];
        		waOwner.nickName = payloadVariables[1];
        		waOwner.uniqueNickName= payloadVariables[2];
        		commenter.nickName = payloadVariables[3];
        		commenter.uniqueNickName = payloadVariables[4];
        		showNewCommentNotification(worldAnnotationGuid,waOwner,commenter);
        				
        		break;
        	case 6: // genericNotification
        		// One field is shown under the generic title. Two fields are read as message, then
        		// title, so "h#6:Hello:News" shows "Hello" titled "News". An empty message field,
        		// as in "h#6::News", makes showNormalNotification throw, which also lands in the
        		// fallback.
        		if(payloadVariables.length == 1){
            		shownMessage = payloadVariables[0];
            		showNormalNotification(res.getString(R.string.generic_notification_title), shownMessage);
            		
            	} else if(payloadVariables.length == 2){
            		shownMessage = payloadVariables[0];
            		title  = payloadVariables[1];
            		showNormalNotification(title, shownMessage);
            		
            	}else{
            		throw new Exception("payload missing on messagecode " + messageCodeInteger);
            	}
        		break;
        		
        	case 7: // invitation accepted
        		if(payloadVariables.length == 4){
        			String nickname = payloadVariables[0];
        			String unickname = payloadVariables[1];
        			// Declared final so the Runnable below can capture it. Fields are nickname,
        			// unique nickname, new maximum query range and user-data update date; either
        			// number failing to parse drops the message silently.
        			final int newGrantedMaxQueryRange = Integer.parseInt(payloadVariables[2]);
        			long userDataUpdateDate = Long.parseLong(payloadVariables[3]);
            		
            		UserNickname userNickname = new UserNickname();
            		userNickname.nickName = nickname;
            		userNickname.uniqueNickName = unickname;
            		
            		// The notification and the event depend on this call returning true; on false
            		// the message is consumed with no visible effect and no fallback.
            		boolean newMaxGrantedRangeSuccefullySet = AndroidZalneroAPIHelper.setNewMaxGrantedRange(newGrantedMaxQueryRange, userDataUpdateDate);
            		
            		if(newMaxGrantedRangeSuccefullySet){
	            		showInvitationAcceptedNotification(userNickname, newGrantedMaxQueryRange);
	            		
	            		// The NewMaxRangeGrantedEvent is posted from the application executor, not
	            		// from this worker thread; subscribers receive the new range value.
	            		MainApplication.getExecutor().execute(new Runnable() {
							
							@Override
							public void run() {
			            		NewMaxRangeGrantedEvent mge = new NewMaxRangeGrantedEvent();
			            		mge.newMaxGrantedRange = newGrantedMaxQueryRange;
			            		MainApplication.eventbus.post(mge);
							}
						});
            		}
        		} else
        			throw new Exception("payload missing on messagecode " + messageCodeInteger);
        		break;
        		
        	case 8: // user Checkin
        		// Expects nickname, unique nickname and place name. This path does not increment
        		// the notification counter.
        		if(payloadVariables.length == 3){
        			String nickname = payloadVariables[0];
        			String uniqueNickname = payloadVariables[1];
        			String placeName = payloadVariables[2];
        			showCheckInNotification(nickname, uniqueNickname, placeName);
        		}else
        			throw new Exception("payload missing on messagecode " + messageCodeInteger);
        		break;
    			
        	default:
        		// Unknown codes are ignored, with neither a notification nor the fallback.
        		break;
        	}

    	}catch(NumberFormatException nfe){
    		// non-numeric values in the message are ignored
    	}catch (Exception e) {
    		// Reached by any failure other than NumberFormatException: missing '#', wrong payload
    		// length, an empty message, or an exception thrown by a show method. The raw message
    		// body is passed on unchanged.
    		e.printStackTrace();
    		// not a zalnero message: fall back to the stapp request notification
			new StappRequestGCMReceiver(messageBody).showNotification();
		}

		
	}

    private void showNewCommentNotification(String worldAnnotationGuid, UserNickname waOwner, UserNickname commenter){
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The counter is incremented before the throttle check below reads it.
		GcmRegistration.setNotificationCountPlus1();
        Intent viewCommentedWaIntent = new Intent(this, ZalneroMainActivity.class);
        viewCommentedWaIntent.setAction("com.zalnero.action.viewCommentOfWa");
        viewCommentedWaIntent.putExtra("WAGUID", worldAnnotationGuid);
        // Request code 0 with FLAG_UPDATE_CURRENT: PendingIntents are matched by action, component
        // and data but not extras, so a newer comment notification overwrites the WAGUID extra of
        // an earlier pending one with the same action.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, viewCommentedWaIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationSettings ns = GcmRegistration.readNotificationSettings();
        
        String notificationTitle = res.getString(R.string.new_comment);
        String notificationMessage = String.format(res.getString(R.string.x_commented_a_stapp_youve_commented_too), commenter.nickName, waOwner.nickName);
        // user data may be unavailable
        try{
        // Switches to the "on a stapp from you" wording when the signed-in user's unique nickname
        // equals the owner's; any exception while reading user data keeps the default text.
        if(AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName.equals(waOwner.uniqueNickName)){
        	notificationTitle = res.getString(R.string.new_comment_on_a_stapp_from_you);
        	notificationMessage = String.format(res.getString(R.string.x_commented_a_stapp_from_you), commenter.nickName);
        }
        }catch(Exception e){e.printStackTrace();}
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_newcomment)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage);               

      // Vibration and sound only fire when the counter is below 2 or a multiple of 6. Counts 1, 6
      // and 12 alert; counts 2 to 5 and 7 to 11 show without them. Lights blink 800 ms on and 2000
      // ms off whenever enabled. A failure in the settings accessors only loses these effects,
      // never the notification itself.
      try{      
        if(ns.light)
        	mBuilder.setLights(ns.getLightColor(),800,2000);
        
        if(GcmRegistration.getNotificationCount() < 2
        		|| GcmRegistration.getNotificationCount() % 6 == 0){
               	if(ns.vibrate)
        		mBuilder.setVibrate(ns.getVibrateType());
            	if(ns.sound)
            		mBuilder.setSound(ns.getSoundType());
        }
        }catch(Exception e){
        	e.printStackTrace();
        	//nothing important...
        }
       mBuilder.setContentIntent(contentIntent);
       mNotificationManager.notify(NOTIFICATION_ID_NEWCOMMENT, mBuilder.build());
    }
    
    private void showCheckInNotification(String nickName, String uniqueNickName, String placeName){
    	
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent userCheckInIntent = new Intent(this, ZalneroMainActivity.class);
        userCheckInIntent.setAction("com.zalnero.action.showProfile");
        userCheckInIntent.putExtra("NICKNAME", nickName);
        userCheckInIntent.putExtra("UNIQUENICKNAME", uniqueNickName);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, userCheckInIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationSettings ns = GcmRegistration.readNotificationSettings();
        
        // Title and message are built from literal English text, not from resources.
        String notificationTitle = "New Check-In!";
    	String notificationMessage = nickName + " just entered your place " + placeName + "\n";
        	        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_lns)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage);      
        
        // The action button reuses the same profile PendingIntent as a tap on the notification
        // body.
        mBuilder.addAction(R.drawable.ic_stat_location_history, "View " + nickName + "'s profile", contentIntent);
        
        try{      
                // Uses a shorter light pattern, 80 ms on and 80 ms off. The throttle below reads
                // the counter without this method incrementing it.
                if(ns.light)
                	mBuilder.setLights(ns.getLightColor(),80,80);
                
                if(GcmRegistration.getNotificationCount() < 2
                		|| GcmRegistration.getNotificationCount() % 6 == 0){
                       	if(ns.vibrate)
                		mBuilder.setVibrate(ns.getVibrateType());
                    	if(ns.sound)
                    		mBuilder.setSound(ns.getSoundType());
                }
                }catch(Exception e){
                	e.printStackTrace();
                	//nothing important...
                }
               mBuilder.setContentIntent(contentIntent);
               mNotificationManager.notify(NOTIFICATION_ID_USERCHECKIN, mBuilder.build());
    }
    
    private void showStappOfTheDayNotification(String worldAnnotationGuid, UserNickname stapperOfTheDay) {
		
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    
		GcmRegistration.setNotificationCountPlus1();
        Intent stappofthedayintent = new Intent(this, ZalneroMainActivity.class);
        stappofthedayintent.setAction("com.zalnero.action.viewStappOfTheDay");
        stappofthedayintent.putExtra("WAGUID", worldAnnotationGuid);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, stappofthedayintent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationSettings ns = GcmRegistration.readNotificationSettings();
               
        String notificationTitle = res.getString(R.string.notification_title_stapp_of_the_day);
    	String notificationMessage = String.format(res.getString(R.string.xyz_was_elected_for_stapp_of_the_day), stapperOfTheDay.nickName) ;
    	try{
    		// Uses UserNickname.equals on the whole object; on a match the message becomes the
    		// personal "you are stapp of the day" text, and any exception keeps the generic one.
    		if(AndroidZalneroAPIHelper.getUserData().userNickName.equals(stapperOfTheDay))
    			notificationMessage = res.getString(R.string.you_are_stapp_of_the_day);
    	}catch(Exception e){
    		//ignore this exception: user data may be unavailable
    	}
        	        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_stappoftheday)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage);               

      try{      
        if(ns.light)
        	mBuilder.setLights(ns.getLightColor(),800,2000);
        
        if(GcmRegistration.getNotificationCount() < 2
        		|| GcmRegistration.getNotificationCount() % 6 == 0){
               	if(ns.vibrate)
        		mBuilder.setVibrate(ns.getVibrateType());
            	if(ns.sound)
            		mBuilder.setSound(ns.getSoundType());
        }
        }catch(Exception e){
        	e.printStackTrace();
        	//nothing important...
        }
       mBuilder.setContentIntent(contentIntent);
       mNotificationManager.notify(NOTIFICATION_ID_STAPP_OF_THE_DAY, mBuilder.build());
	}

    /**
	 * @param title
	 * @param notificationMessage
	 * @throws Exception 
	 */
	private void showNormalNotification(String title, String notificationMessage) throws Exception {
		
		// an empty message is treated as an error
		if(notificationMessage == null || notificationMessage.equals("")){
			// This exception propagates to parseAndShowGcmMessage and triggers the fallback
			// notification; the counter is not incremented in that case.
			throw new Exception("empty notification message");
		}
		GcmRegistration.setNotificationCountPlus1();
	    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Tapping opens the main activity with no action or extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ZalneroMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationSettings ns = GcmRegistration.readNotificationSettings();
               
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_stappzlogo)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage);
        
      try{      
        if(ns.light)
        	mBuilder.setLights(ns.getLightColor(),800,2000);
        
        if(GcmRegistration.getNotificationCount() < 2
        		|| GcmRegistration.getNotificationCount() % 6 == 0){
               	if(ns.vibrate)
                mBuilder.setVibrate(ns.getVibrateType());
                if(ns.sound)
                mBuilder.setSound(ns.getSoundType());
        }
        }catch(Exception e){
        	e.printStackTrace();
        	//nothing important...
        }

        mBuilder.setContentIntent(contentIntent);
        // The slot is shared by codes 1, 2 and 6, so each replaces the previous one;
        // dismissNotifications cancels this slot.
        mNotificationManager.notify(NOTIFICATION_ID_NEWSTAPP_NEARME, mBuilder.build());
         
        // Runs after each posted normal notification, so a burst of messages yields at most one
        // refresh event per 10 s window of this instance.
        refreshDataInCertainIntervalls();
	}
    private void showInvitationAcceptedNotification(UserNickname userNickname, int newGrantedMaxQueryRange) throws Exception {
    	String title = res.getString(R.string.invitation_accepted_title);
    	String notificationMessage = String.format(res.getString(R.string.x_has_accepted_your_invition),userNickname.nickName);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ZalneroMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationSettings ns = GcmRegistration.readNotificationSettings();
               
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_invitationaccepted)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage);  			
    	
        try{      
            if(ns.light)
            	mBuilder.setLights(ns.getLightColor(),800,2000);
            

                   	// Unlike the other types, vibration and sound here are not throttled by the
                   	// counter, and this method does not increment it.
                   	if(ns.vibrate)	mBuilder.setVibrate(ns.getVibrateType());
                    if(ns.sound)	mBuilder.setSound(ns.getSoundType());
            }catch(Exception e){
            	e.printStackTrace();
            	//nothing important...
            }

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID_INVITATIONACCEPTED, mBuilder.build());
	}
    
  private void checkUpdateZalneroNotification(int latestVersion) {
	  
	  int currentVersion = GcmRegistration.getAppVersion(); 
	  // Shown only when the installed version from GcmRegistration is lower than the advertised
	  // one. With 12 installed, "h#4:13" notifies and "h#4:12" does nothing.
	  if(currentVersion < latestVersion){
		  	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	        builder.setAutoCancel(true)
	        		.setSmallIcon(R.drawable.ic_stat_stappzlogo)
	        		.setContentText(res.getString(R.string.update_app_message))
	        		.setContentTitle(res.getString(R.string.update_app_title));
		  
	        // Tapping opens the app's store listing through an ACTION_VIEW intent rather than the
	        // main activity.
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("market://details?id=com.zalnero.android"));

	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
	                PendingIntent.FLAG_UPDATE_CURRENT);

	        builder.setContentIntent(contentIntent);
	        Notification updateNotification = builder.build();  
	        NotificationManager notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
	        notificationManager.notify(NOTIFICATION_UPDATE_APP, updateNotification);  
	  }
}

	private void refreshDataInCertainIntervalls() {
    	
    // With the last refresh at 1000 ms and now at 11500 ms, the difference is 10500 > 10000, so
    // the timestamp is updated and a NewZalneroNotification is posted. At 11000 ms the difference
    // is exactly 10000, and nothing is posted.
    if((System.currentTimeMillis() - lastRefreshHappened) > REFRESH_TRESHOLD){
    	// The timestamp is set before the asynchronous post, so a following call within the window
    	// is suppressed even if the event has not been delivered yet.
    	lastRefreshHappened = System.currentTimeMillis();
    	MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
		    	NewZalneroNotification nsn = new NewZalneroNotification();
		    	MainApplication.eventbus.post(nsn);
			}
		});
    	
    }
	
}

	/**
	 * Static, so callers outside the service can use it. It uses the application context and
	 * cancels only the NEWSTAPP_NEARME notification, leaving comment, check-in, stapp-of-the-day,
	 * update and invitation notifications in place.
	 */
	public static void dismissNotifications() { 
		NotificationManager mNotificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID_NEWSTAPP_NEARME);

	}
    
}
