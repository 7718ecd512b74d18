/*
 * Runs one upload pass that sends queued annotation posts and pictures, then stored pending ones,
 * while one notification shows its progress. Callers add work with pushWARQ, which then calls
 * startUpload. startUpload lets only one pass run at a time by guarding a running flag with
 * uploadStateLock, so a second caller gets AlreadyRunning while the active pass drains the queue
 * through popWARQ. The progress counters are shared by startUpload, the queue drain and the
 * listeners in uploadSavedOnes, and pushWARQ raises the totals when it adds work during a pass.
 * Wake and Wi-Fi locks are held for the pass and released before the running flag is cleared.
 */
package com.zalnero.android.dataproviders.worldannotation.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.dataproviders.PostingService;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.upload.PictureUploadUtils;
import com.zalnero.android.views.events.AnnotationPostRQ;
import com.zalnero.worldannotation.WorldAnnotation;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Uploader
{

    
    /**
     * startUpload returns AlreadyRunning when another pass already holds the running flag;
     * otherwise it returns SUCCESSFULL or FAILED depending on whether every upload step returned
     * true.
     */
    public enum State
    {
        AlreadyRunning, SUCCESSFULL, FAILED
    }
    
    /**
     * When false, startUpload skips uploadSavedOnes and only drains the in-memory queue.
     */
    private boolean uploadAlsoSavedOnes = true;
    
    /**
     * Every notify and cancel in this class uses this id, so each update replaces the same single
     * notification instead of stacking new ones.
     */
    public static Integer NOTIFICATION_ID = 1002432;
    /**
     * Read and written under uploadStateLock in startUpload and pushWARQ; true from the start of a
     * pass until its locks are released.
     */
    private Boolean isCurrentlyUploadingRecents = false;
    private final Object uploadStateLock = new Object();
    /**
     * Totals for the pass, fixed when the pass starts and raised by pushWARQ while a pass runs;
     * their sum is the denominator of the progress percentage.
     */
    private int currentstappzToUpload = 0;
    private int currentPicturesToUpload = 0;
    /**
     * Items finished in the current pass, reset to zero at the start of each pass; their sum is
     * the numerator of the progress percentage.
     */
    private int uploadedZalnero = 0;
    private int uploadedPics = 0;
    /**
     * Set after each annotation post; when the pass had exactly one annotation, it supplies the
     * data for the view, pin and share actions.
     */
    private WorldAnnotation lastPostedWorldAnnotation = null;
    /**
     * FIFO queue of recent uploads, guarded by its own monitor rather than by uploadStateLock.
     */
    private List<WorldannotatIonPictureUploadRecentWrapper> recentWAUploadQueue = new ArrayList<>();
    
    
    public void setUploadAlsoSavedOnes (boolean flag)
    {
        this.uploadAlsoSavedOnes = flag;
    }
    
    /**
     * Cancels the shared notification id through the application context, so it can be called
     * without an Uploader instance.
     */
    public static void removeNotification()
    {
        NotificationManager nManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(NOTIFICATION_ID);
    }
    
    /**
     * Shows a non-ongoing notification whose retry action sends "com.zalnero.onUserRetry" to
     * PostingService.
     */
    public static void showNotificationFailonNetwork()
    {
        // The retry PendingIntent uses request code 0, the same action and FLAG_UPDATE_CURRENT, so
        // it matches the retry action built in startUpload's failure branch.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainApplication.getAppContext())
        .setAutoCancel(true)
        .setSmallIcon(R.drawable.ic_stat_stappzlogo)
        .setProgress(100, 1, false); // long running
        
        builder.setContentTitle(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_title_resume));
        
        builder.setOngoing(false);
        builder.setContentText(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_fail_network_reason));
        builder.setTicker(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_fail_network_reason));
         
        Intent serviceIntent = new Intent(MainApplication.getAppContext(), PostingService.class);
        serviceIntent.setAction("com.zalnero.onUserRetry");
        PendingIntent servicePendingIntent = PendingIntent.getService(MainApplication.getAppContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_stat_refresh,MainApplication.getAppContext().getString(R.string.sync_useraction_retry_now), servicePendingIntent);

        NotificationManager nManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(NOTIFICATION_ID, builder.build());
    }
    
    /**
     * Claims the running flag, shows a progress notification, holds the wake lock and, when
     * available, a Wi-Fi lock. It then drains the queue, uploads saved items and drains the queue
     * again. It posts a success or failure notification, releases the locks, clears the flag and
     * finally calls douploads.
     */
    public State startUpload(Context context, boolean isresume)
    {
        synchronized ( uploadStateLock)
        {
            // The check and the set happen in one synchronized block, so two concurrent callers
            // cannot both start a pass.
            if(this.isCurrentlyUploadingRecents == true)
            {
                return State.AlreadyRunning;
            }
            this.isCurrentlyUploadingRecents = true;
            
            // The totals are captured under the lock, so pushWARQ increments made during the pass
            // add to these values rather than being overwritten.
            this.currentstappzToUpload = WorldAnnotationServiceUploadUtils.getAmountofZalneroToUpload();
            this.currentPicturesToUpload = PictureUploadUtils.getAmountofPicstoUpload();
            
            this.uploadedZalnero = 0;
            this.uploadedPics = 0;
        }
        
        // This one builder is reused for every later notify call, so progress updates keep the
        // title, the content intent and any actions added earlier.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setAutoCancel(true)
        .setSmallIcon(R.drawable.ic_stat_stappzlogo)
        .setProgress(100, 1, false); // long running
        
        // A resumed pass gets the resume title; a fresh pass gets the normal title.
        if (isresume)
        {
            builder.setContentTitle(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_title_resume));
            builder.setTicker(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_title_resume));
        } else {
            builder.setContentTitle(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_title));
            builder.setTicker(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_title));
        }
        
        Intent targetIntent = new Intent(context, ZalneroMainActivity.class);
        // here is where we create the content intent:
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(NOTIFICATION_ID, builder.build());

        
        // The partial wake lock keeps the CPU running while the screen is off, for the whole pass,
        // until it is released near the end.
        PowerManager powerManager = (PowerManager) MainApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "STAPP Upload");
        if(wakeLock != null)
        {
            wakeLock.acquire();
        }
        
        WifiManager wifiManager = (WifiManager) MainApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        
        NetworkInfo wifi = MainApplication.getConnectivityManager().getNetworkInfo (ConnectivityManager.TYPE_WIFI );
        WifiManager.WifiLock wifiLock = null;
        // A Wi-Fi lock is only created when Wi-Fi is connected or connecting; on mobile data
        // wifiLock stays null and nothing is acquired or released.
        if (wifiManager != null && wifi != null && wifi.isConnectedOrConnecting()) {
            
            int wifilock;
            
            
            // The high-performance mode exists only from HONEYCOMB_MR1 (API 12) on; older devices
            // fall back to WIFI_MODE_FULL.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)         
                wifilock = WifiManager.WIFI_MODE_FULL_HIGH_PERF;         
            else
                wifilock = WifiManager.WIFI_MODE_FULL;

            /* Obtain an instance of WifiLock through the following code. */
            wifiLock = wifiManager.createWifiLock( wifilock , "myappwifilock"); 
           
        }
        
        if  (wifiLock != null)
        {
            wifiLock.acquire();
        }
        
        boolean success = true;
        
        
        try
        {
            // Each step runs only if the earlier one succeeded, so one failure skips the rest and
            // leads to the failure notification.
            success = uploadQueue(builder, nManager);
            
            if (success && uploadAlsoSavedOnes)
            {
                success = uploadSavedOnes(builder, nManager);
            }
            
            // after an upload of saved and recents => check for recentqueue again
            if(success) 
            {
                // This second drain picks up items that pushWARQ added while uploadSavedOnes was
                // running.
                success = uploadQueue(builder, nManager);
            }
            
            // Uploaded pending annotations are deleted only after every step succeeded.
            if (success)
            {    
                // delete all uploaded pending annotations
                WorldAnnotationServiceUploadUtils.deleteAllUploaddedPendingWAs();
            }
        } catch (Exception e){ success = false; }
        
        
        if (success) // generate the final notification with actions
        {
            // With exactly one annotation in the pass, the final notification gets view, pin and
            // share buttons for that annotation.
            if (this.currentstappzToUpload == 1 && this.lastPostedWorldAnnotation != null)
            {
                
                try {
                    String jsonwa = MainApplication.objMapper.writeValueAsString(lastPostedWorldAnnotation);
                    Intent actiontargetIntent = new Intent(context, ZalneroMainActivity.class);
                    // All three action PendingIntents use request code 0 and FLAG_UPDATE_CURRENT;
                    // only their different actions keep them distinct, because extras are not part
                    // of Intent matching.
                    actiontargetIntent.setAction("com.zalnero.action.viewStapp");
                    actiontargetIntent.putExtra("WAGUID", lastPostedWorldAnnotation.guid);
                    actiontargetIntent.putExtra("FULLSTAPP", jsonwa);
                    PendingIntent actioncontentIntent = PendingIntent.getActivity(context, 0, actiontargetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                     
                    builder.addAction(R.drawable.ic_stat_stappzlogo,MainApplication.getAppContext().getString(R.string.sync_useraction_view_stapp), actioncontentIntent);
                    
                    Intent actiontargetIntent1 = new Intent(context, ZalneroMainActivity.class);
                    actiontargetIntent1.setAction("com.zalnero.pictures.saveStapp");
                    actiontargetIntent1.putExtra("FULLSTAPP", jsonwa);
                    actiontargetIntent1.putExtra("WAGUID", lastPostedWorldAnnotation.guid);
                    actioncontentIntent = PendingIntent.getActivity(context, 0, actiontargetIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    // here is where we create the content intent:
                    builder.setContentIntent(contentIntent);
                    builder.addAction(R.drawable.ic_stat_pin,MainApplication.getAppContext().getString(R.string.sync_useraction_pin_stapp), actioncontentIntent);
                    
                    Intent actiontargetIntent2 = new Intent(context, ZalneroMainActivity.class);
                    actiontargetIntent2.setAction("com.zalnero.action.shareStapp");
                    actiontargetIntent2.putExtra("WAGUID", lastPostedWorldAnnotation.guid);
                    actiontargetIntent2.putExtra("FULLSTAPP", jsonwa);
                    actioncontentIntent = PendingIntent.getActivity(context, 0, actiontargetIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_stat_share,MainApplication.getAppContext().getString(R.string.sync_useraction_share_stapp), actioncontentIntent);
                    
                    // A place name adds a prefix: usedName "Harbor" gives "@Harbor " followed by
                    // the single-success string; null or empty names give the plain string.
                    String stapplace = null;
                    if(this.lastPostedWorldAnnotation.placeOrHappening != null && this.lastPostedWorldAnnotation.placeOrHappening.usedName != null && !this.lastPostedWorldAnnotation.placeOrHappening.usedName.equals(""))
                    {
                        stapplace = this.lastPostedWorldAnnotation.placeOrHappening.usedName;
                    }
                    
                    String stapptext;
                    
                    if (stapplace != null)
                    {
                        stapptext = "@" + stapplace + " " + MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_success_one_stapp);
                    } else {
                        stapptext = MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_success_one_stapp);
                    }
                    
                    builder.setTicker(stapptext);
                    builder.setContentText(stapptext);
    
                  
                } catch (Exception e) { e.printStackTrace();}

            }else if (this.currentstappzToUpload > 0){
                builder.setTicker(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_success));
                builder.setContentText(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_success));
            }
            builder.setOngoing(false);

            // Sets the bar to full and posts the result.
            builder.setProgress(100, 100, false);
            nManager.notify(NOTIFICATION_ID, builder.build());
            
            
            // A picture-only pass posts its success text and then cancels the notification at
            // once.
            if (this.currentstappzToUpload == 0 && this.currentPicturesToUpload > 0)
            {
                builder.setTicker(MainApplication.getAppContext().getString(R.string.sync_notification_picture_upload_success));
                builder.setContentText(MainApplication.getAppContext().getString(R.string.sync_notification_picture_upload_success));
                builder.setOngoing(false);
                builder.setProgress(100, 100, false);
                nManager.notify(NOTIFICATION_ID, builder.build());
                // on pictures only => remove the notification
                removeNotification();
                
            } else if (MainApplication.isActivityActive()){
                // Removal is delayed only while an activity is active; otherwise the notification
                // stays until the user dismisses it.
                final NotificationManager nManagerFinal = nManager;
                //delay the removal
                MainApplication.scheduler.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After 120 seconds the notification is cancelled only if no newer pass
                        // has started (a new pass would reuse the same id) and an activity is
                        // still active.
                        if(Uploader.this.isCurrentlyUploadingRecents == false && MainApplication.isActivityActive())
                        {
                            nManagerFinal.cancel(NOTIFICATION_ID);
                        }
                    }
                }, 120,
                TimeUnit.SECONDS);
            }
        } else {
            // On failure, a retry button sends the user-retry action to PostingService, and the
            // notification becomes dismissible.
            Intent serviceIntent = new Intent(MainApplication.getAppContext(), PostingService.class);
            serviceIntent.setAction("com.zalnero.onUserRetry");
            PendingIntent servicePendingIntent = PendingIntent.getService(MainApplication.getAppContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_stat_refresh,MainApplication.getAppContext().getString(R.string.sync_notification_retry_now), servicePendingIntent);

            
            builder.setOngoing(false);

            builder.setContentText(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_fail));
            builder.setTicker(MainApplication.getAppContext().getString(R.string.sync_notification_zalnero_upload_fail));
            nManager.notify(NOTIFICATION_ID, builder.build());
        }
        
        // Release errors are swallowed so that the running flag below is always cleared.
        if(wifiLock != null)         
        {         
                try{ wifiLock.release();         
                }catch(Exception e){ }         
        } 
        
        if(wakeLock != null) 
        {         
                try{ wakeLock.release();         
                }catch(Exception e){ }         
        } 
        
        // The flag is cleared only after the final notification is posted and the locks are
        // released.
        synchronized ( uploadStateLock)
        {

            this.isCurrentlyUploadingRecents = false;
            
        }
        
        // douploads runs after the flag is cleared and only when the pass succeeded; its result
        // decides the returned State.
        if (success)
        {
            success = WorldAnnotationContentProviderService.douploads();
        }
        

        
        return (success) ? State.SUCCESSFULL:State.FAILED;
    }
    
    
    /**
     * Pops queue items one at a time and uploads each one as an annotation post or a picture,
     * updating progress after each. It returns true once the queue is empty. On the first failure
     * it returns false, leaving the later items in the queue.
     */
    private boolean uploadQueue(final NotificationCompat.Builder builder, final NotificationManager nManager)
    {
        // if queue has items => upload the recents
        boolean result = false, success = true;
        boolean hasmore = true;
        while (hasmore && success )
        {
            // Popping under the queue monitor lets pushWARQ keep adding items while this loop
            // runs; the loop ends only when a pop returns null.
            WorldannotatIonPictureUploadRecentWrapper  wrapperpostrq = popWARQ();
            if (wrapperpostrq == null)
            {
                hasmore = false;
            } else {
                
                if (wrapperpostrq.isPicture() == false)
                {
                    try {
                        // The annotation and the counter are updated even when the post returns
                        // false, before the failure check below.
                        success = WorldAnnotationServiceUploadUtils.executePostWorldAnnotation(wrapperpostrq.watopost.postrq, wrapperpostrq.watopost.filename);
                        this.lastPostedWorldAnnotation = wrapperpostrq.watopost.postrq.annotation;
                        this.uploadedZalnero++;
                        
                        try {
                            // For example, with 2 annotations and 3 pictures in total, after 1 of
                            // each the progress is (int)(100*2/5) = 40.
                            final int progress = (int)((100f*((float)this.uploadedZalnero+this.uploadedPics))/((float)this.currentPicturesToUpload+this.currentstappzToUpload));
                            builder.setProgress(100, progress, false);
                            nManager.notify(NOTIFICATION_ID, builder.build());
                        } catch (Exception e) { }
                    } catch  (InvalidParameterException err) {
                        // Only InvalidParameterException is caught here; other exceptions
                        // propagate to startUpload's catch, which marks the pass as failed.
                        success = false;
                    }
                    
                    if(success == false)
                    {
                        return result;
                    }
                } else {
                    try {
                        // The picture is uploaded from the path of its local downsized copy,
                        // identified by the image GUID and its requestor.
                        success = PictureUploadUtils.executePictureUpload(wrapperpostrq.pictoupload.imageGuid, wrapperpostrq.pictoupload.uploadRequestor, wrapperpostrq.pictoupload.localdownsizedImageId.getPath());
                        this.uploadedPics++;
                        
                        try {
                            final int progress = (int)((100f*((float)this.uploadedZalnero+this.uploadedPics))/((float)this.currentPicturesToUpload+this.currentstappzToUpload));
                            builder.setProgress(100, progress, false);
                            nManager.notify(NOTIFICATION_ID, builder.build());
                        } catch (Exception e) { }
                    } catch  (InvalidParameterException err) {
                        success = false;
                    }
                    
                    if(success == false)
                    {
                        return result;
                    }
                }
                
            }
        }
        result = success;
        return result;
    }
    
    
    /**
     * Uploads items already stored locally: pending pictures first, then pending annotations, and
     * only when the picture step succeeded. The progress listeners increment the shared counters
     * and update the same notification as uploadQueue.
     */
    private boolean uploadSavedOnes(final NotificationCompat.Builder builder, final NotificationManager nManager)
    {
        boolean success = true;
        /**
         * all items are already in the DB, local storage, all we have to do is check if there are some
         * => we start the upload
         * => if the picture upload fails, the annotation upload is skipped.
         */
        
        /**
         * the listener for uploading
         * => updates the amount of uploads
         */
        WorldAnnotationServiceUploadUtils.AllWorldAnnotationUploadProgressListener worldAnnotationListener = new WorldAnnotationServiceUploadUtils.AllWorldAnnotationUploadProgressListener(){
            
            
            @Override
            public void onWorldAnnotationUploaded(WorldAnnotation uploadedanno)
            {
                
                // The counter is raised before the try, so it counts the upload even if building
                // the notification throws.
                ++Uploader.this.uploadedZalnero;
                try {
                    Uploader.this.lastPostedWorldAnnotation = uploadedanno;
                    final int progress = (int)((100f*((float)Uploader.this.uploadedZalnero+Uploader.this.uploadedPics))/((float)Uploader.this.currentPicturesToUpload+Uploader.this.currentstappzToUpload));
                    builder.setProgress(100, progress, false);
                    nManager.notify(NOTIFICATION_ID, builder.build());
                } catch (Exception e) { }
                
            }
        };
        
        
        PictureUploadUtils.AllPictureUploadProgressListener pictureListener = new PictureUploadUtils.AllPictureUploadProgressListener(){

            @Override
            public void onPictureUploaded() {
                ++Uploader.this.uploadedPics;
                
                try {
                    final int progress = (int)((100f*((float)Uploader.this.uploadedZalnero+Uploader.this.uploadedPics))/((float)Uploader.this.currentPicturesToUpload+Uploader.this.currentstappzToUpload));
                    builder.setProgress(100, progress, false);
                    nManager.notify(NOTIFICATION_ID, builder.build());
                } catch (Exception e) { }
                
            }
            
        };
        
        // Pictures are uploaded before annotations, and a failed picture step skips the annotation
        // step.
        boolean hasPicturesToUpload = PictureUploadUtils.hasAnythingtoUpload();
        
        /**
         * upload all of the pending Pictures first
         */
        if(hasPicturesToUpload)
        {
            success = PictureUploadUtils.tryUploadAllPictures(pictureListener);
        }
        
        if (success == true && WorldAnnotationServiceUploadUtils.hasAnythingtoUpload())
        {
            success = WorldAnnotationServiceUploadUtils.tryUploadAll(worldAnnotationListener);
        }
        
        return success;
    }
    
   

    
    
    /**
     * Adds an item to the queue and, while a pass runs, raises the matching total so the progress
     * denominator includes it. It then calls startUpload, which returns AlreadyRunning during an
     * active pass; in that case a later uploadQueue call of that pass can pick up the item.
     */
    public State pushWARQ(WorldannotatIonPictureUploadRecentWrapper postrq, Context context)
    {
        // The locks are taken in the order queue monitor, then uploadStateLock; any new code that
        // nests these two locks should use the same order.
        synchronized (this.recentWAUploadQueue) {
            this.recentWAUploadQueue.add(postrq);
            synchronized ( this.uploadStateLock)
            {
                if(this.isCurrentlyUploadingRecents == true)
                {
                    // An item counts as a picture exactly when pictoupload is set, matching
                    // isPicture.
                    if (postrq.pictoupload != null)
                    {
                        ++this.currentPicturesToUpload;
                    } else {
                        ++this.currentstappzToUpload;
                    }
                }
            }
        }
        
        return startUpload(context, false);
    }
    
    /**
     * Removes and returns the oldest item, or null when the queue is empty; uploadQueue stops on
     * null.
     */
    public WorldannotatIonPictureUploadRecentWrapper popWARQ()
    {
        synchronized (this.recentWAUploadQueue) {
            WorldannotatIonPictureUploadRecentWrapper  wrapper = null;
            if (this.recentWAUploadQueue.size() > 0)
            {
                wrapper = this.recentWAUploadQueue.get(0);
                this.recentWAUploadQueue.remove(0);
            }
            return wrapper;
        }
        
    }
    
    /**
     * Pairs an annotation post request with the filename passed along with it to
     * executePostWorldAnnotation.
     */
    public static class RecentAnnotationPostRQ 
    {
        public String                               filename;
        public AnnotationPostRQ postrq;
    }
    
    /**
     * Each constructor sets exactly one of the two fields, so an item is either a picture upload
     * or an annotation post.
     */
    public static class WorldannotatIonPictureUploadRecentWrapper 
    {
        private RecentAnnotationPostRQ watopost;
        private PictureUploadResultEvent pictoupload;
        
        public  WorldannotatIonPictureUploadRecentWrapper(PictureUploadResultEvent pictoupload)
        {
            this.pictoupload = pictoupload;
        }
        
        public  WorldannotatIonPictureUploadRecentWrapper(RecentAnnotationPostRQ watopost)
        {
            this.watopost = watopost;
        }
        
        /**
         * uploadQueue uses this to choose between the picture branch and the annotation branch.
         */
        public boolean isPicture()
        {
            return (this.pictoupload != null);
        }
        
    }
}
