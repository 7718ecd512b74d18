/*
 * Runs background uploads of posted world annotations and pictures as an Android started service.
 * Callers send intents with one of the action constants. onStartCommand hands each intent to
 * MainApplication's executor. That work either pushes one new post or picture through the
 * Uploader, or uploads everything pending and then asks AlarmReceiver to schedule a retry or
 * report completion. A counter is raised per intent and lowered when that intent's work ends, and
 * a queued checkReferences call stops the service once it reads zero. onResumeOrRestart starts the
 * service after a delay and waits on a shared lock until onStartCommand signals it.
 */
package com.zalnero.android.dataproviders;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.activity.UncaughtExceptionHandler;
import com.zalnero.android.dataproviders.worldannotation.upload.Uploader;
import com.zalnero.android.dataproviders.worldannotation.upload.WorldAnnotationServiceUploadUtils;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.pictureloading.upload.PictureUploadUtils;
import com.zalnero.android.syncandaccount.AlarmReceiver;
import com.zalnero.android.views.events.AnnotationPostRQ;

import java.security.InvalidParameterException;
import java.util.concurrent.TimeUnit;

public class PostingService extends Service 
{
	public static final String SERVICE_NAME = PostingService.class.getName();
	/**
	 * Actions handled in onStartCommand: ACTION_POSTSTAPP and ACTION_PICTURE_UPLOAD push a single
	 * item, while the other four upload everything that is pending.
	 */
	public final static String ACTION_POSTSTAPP = "com.zalnero.poststapp";
	public final static String ACTION_SCHEDULEUPLOAD = "com.zalnero.executeScheduledUpload";
	public final static String ACTION_SYNCUPLOAD = "com.zalnero.executeSyncUpload";
	public final static String ACTION_ONUSERRETRY = "com.zalnero.onUserRetry";
	public final static String ACTION_ONAPPSTART = "com.zalnero.onAppStart";
	public final static String ACTION_PICTURE_UPLOAD = "com.zalnero.pictures.upload";
	/**
	 * Intent extra keys. PARAM_POSTRQ holds the request as the string written by
	 * MainApplication.objMapper. PARAM_WA_FILENAME holds the file it was saved under.
	 * PARAM_LOCALIMAGEID holds a URI string. PARAM_REQUESTOR holds an ordinal into
	 * EPictureRequestor.
	 */
	public final static String PARAM_POSTRQ = "POSTRQ";
	public final static String PARAM_WA_FILENAME = "WAFILENAME";
	public final static String PARAM_LOCALIMAGEID = "imageiduri";
	public final static String PARAM_REQUESTOR ="REQUESTOR";
	public final static String GUID = "GUID";
	/**
	 * Monitor shared by onResumeOrRestart, which waits on it after starting the service, and
	 * onStartCommand, which calls notifyAll on it for every start request.
	 */
	public static Object serviceStartLock =  new Object();
	/**
	 * One Uploader per service instance, used by every action, so single pushes and full uploads
	 * go through the same object.
	 */
	private Uploader recentUploader = new Uploader();
	/**
	 * Number of intents whose executor work has not finished. It is changed and read only in the
	 * synchronized methods below, and checkReferences stops the service when it reads zero.
	 */
	int running = 0;

	/**
	 * After delayinseconds seconds on MainApplication.scheduler: with nothing pending it calls
	 * onEverythingUploaded, and without network it schedules a retry with 0. Otherwise it starts
	 * the service with ACTION_ONAPPSTART and blocks the scheduler thread for up to 8000 ms. Every
	 * exception, including an interrupt during the wait, is swallowed.
	 */
	public static void onResumeOrRestart(final int delayinseconds) {
        //delay the function with delayinseconds seconds
		MainApplication.scheduler.schedule(new Runnable() {			
			@Override
			public void run() {
					try
                    {
						//start the service only if something is left to upload
						if(WorldAnnotationServiceUploadUtils.hasAnythingtoUpload() || PictureUploadUtils.hasAnythingtoUpload())
						{
							if(MainApplication.hasNetworkConnection())
							{
								//start a new upload and wait until the service has been started
								Bundle extras = new Bundle();		
								Intent i = new Intent(MainApplication.getAppContext(), PostingService.class);
								i.setAction(ACTION_ONAPPSTART);
								i.putExtras(extras);
								MainApplication.getAppContext().startService(i);
								// notifyAll in onStartCommand ends this wait early. If that notify
								// happens before this thread reaches wait, the wait simply runs to
								// the 8-second timeout.
								synchronized (serviceStartLock) {
									serviceStartLock.wait(8000);									
								}
							}
							else
							{
								AlarmReceiver.scheduleRetryForAllUploads(0);
							}
						}
						else
						{
							AlarmReceiver.onEverythingUploaded();
						}
                    }
                    catch(Exception e){}
			}
		}, delayinseconds, TimeUnit.SECONDS);
	}	
	
	/**
	 * Returns at once; the task stores the request and then sends ACTION_POSTSTAPP back to this
	 * service.
	 */
	public static void postWorldAnnotation(AnnotationPostRQ postrq)
	{
		//start posting stapp
		MainApplication.getExecutor().execute(new WorldAnnotationPostTask(postrq));		
	}
	
	public static void wakeUp()
	{
		//do nothing
	}
	
	public static void determineLocationAndPostWorldAnnotation(AnnotationPostRQ event)
	{
		
	}
		
	public static void chancelWorldAnnotationPost(String guid)
	{

	}
	
	public static void forceUploadNow()
	{
		// cancel pending alarm and start it now
		AlarmReceiver.forceAlarmResetAndStartUploadNow();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound, so null is returned.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//Assure the worldannotation upload folder exists
		WorldAnnotationServiceUploadUtils.makeFolder();
		//handle fatal crashes
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());			
	}
	
	/**
	 * Each call first wakes any onResumeOrRestart waiter, then queues the intent's work and a stop
	 * check on the executor. A null intent, which the system passes when it recreates a sticky
	 * service, only queues a stop check and returns START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		//notify the launching thread that the service is running, if any thread is waiting
		try{
			synchronized (serviceStartLock) {
				serviceStartLock.notifyAll();
			}
		}catch(Exception ex)
		{
			
		}
		
		if(intent == null)
		{
			MainApplication.getExecutor().execute(new Runnable() 
			{	
				@Override
				public void run() {
				   checkReferences();							
				}
			});
			return Service.START_NOT_STICKY;
		}
    	
		final Intent i = intent;
		// Raised on the calling thread before either task is queued. A checkReferences that runs
		// while this intent's work is unfinished therefore sees a nonzero count and leaves the
		// service running.
		inreaseReferences();
		MainApplication.getExecutor().execute(new Runnable(){

			@Override
			public void run() {
				if(i != null)
				{
					// At most one branch runs per action; an unknown action falls straight through
					// to the final decrement.
					String action = i.getAction();
					if(ACTION_POSTSTAPP.equals(action))
					{
						try
					    {
					    	 // Rebuilds the request from its string, marks it new and unpublished,
					    	 // wraps it with its saved file name and pushes it. FAILED schedules a
					    	 // retry for all uploads; any other state reports everything uploaded.
					    	 // Exceptions are only printed, and the counter is still lowered at
					    	 // the end of run.
					    	 String postrqstring =	i.getStringExtra(PARAM_POSTRQ);
					    	 String wafilnema = i.getStringExtra(PARAM_WA_FILENAME);
					    	 AnnotationPostRQ postrq = MainApplication.objMapper.readValue(postrqstring, AnnotationPostRQ.class);
					    	 postrq.annotation.isNewPosted = true;
					    	 postrq.annotation.isPublished = false;
					         Uploader.RecentAnnotationPostRQ postannotionrq = new Uploader.RecentAnnotationPostRQ();
					         postannotionrq.filename = wafilnema;
					         postannotionrq.postrq = postrq; 
					         Uploader.WorldannotatIonPictureUploadRecentWrapper wrappper = new Uploader.WorldannotatIonPictureUploadRecentWrapper(postannotionrq);
					         if(recentUploader.pushWARQ(wrappper, PostingService.this).equals(Uploader.State.FAILED))
					         {
					        	 AlarmReceiver.scheduleRetryForAllUploads(0);
					         }
					         else
					         {
					        	AlarmReceiver.onEverythingUploaded();
					         }
					    }catch(Exception ex)
					    {
					    	ex.printStackTrace();
					    }
					}
					else if(ACTION_ONAPPSTART.equals(action))
					{
						// With nothing pending, this branch lowers the counter, queues another
						// stop check and returns. It skips the decrement at the end of run, so the
						// count is still lowered exactly once.
						Log.i("ZALNERO", "Resuming stapp and picture upload");
						// Starts true and is cleared in four cases: an upload is already running,
						// there is no network, startUpload returns FAILED, or startUpload throws
						// InvalidParameterException. For example, with no network it ends false
						// and a retry is scheduled with delay 0.
						boolean successfullynetworkupload = true;
						if((!WorldAnnotationServiceUploadUtils.hasAnythingtoUpload() && !PictureUploadUtils.hasAnythingtoUpload()))
						{
							decreaseReferences();
							MainApplication.getExecutor().execute(new Runnable() 
							{	
								@Override
								public void run() {
								   checkReferences();							
								}
							});
							return;
						}
						
						//Only upload when the previous scheduler has finished uploading
						if(WorldAnnotationServiceUploadUtils.iscurrentlyUploading() || PictureUploadUtils.iscurrentlyUploading())
						{
							successfullynetworkupload = false;	
						}
						try
						{
							if(successfullynetworkupload && MainApplication.hasNetworkConnection())
							{
								if(recentUploader.startUpload(PostingService.this, true).equals(Uploader.State.FAILED))
								{
									successfullynetworkupload = false;
								}
							}
							else
								successfullynetworkupload = false;
						}
						catch(InvalidParameterException upex)
						{
							successfullynetworkupload = false;
						}
	                    if(!successfullynetworkupload)
	                    {
	                        AlarmReceiver.scheduleRetryForAllUploads(0);
	                    }
	                    else
	                    {
	                    	Log.i("ZALNERO", "Upload service uploaded all stapps and pictures");
	                    	AlarmReceiver.onEverythingUploaded();
	                    }						
					}
					else if(ACTION_ONUSERRETRY.equals(action))
					{
						// Differs from the app-start branch in two ways. It removes the existing
						// notification first. It shows the network-failure notification when the
						// upload cannot start, either for lack of network or because one is
						// already running.
						Uploader.removeNotification();
						
						Log.i("ZALNERO", "Resuming stapp and picture upload on user demand");
						boolean successfullynetworkupload = true;
						if((!WorldAnnotationServiceUploadUtils.hasAnythingtoUpload() && !PictureUploadUtils.hasAnythingtoUpload()))
						{
							decreaseReferences();
							MainApplication.getExecutor().execute(new Runnable() 
							{	
								@Override
								public void run() {
								   checkReferences();							
								}
							});
							return;
						}
						
						//Only upload when the previous scheduler has finished uploading
						if(WorldAnnotationServiceUploadUtils.iscurrentlyUploading() || PictureUploadUtils.iscurrentlyUploading())
						{
							successfullynetworkupload = false;	
						}
						try
						{
							if(successfullynetworkupload && MainApplication.hasNetworkConnection())
							{
								if(recentUploader.startUpload(PostingService.this, true).equals(Uploader.State.FAILED))
								{
									successfullynetworkupload = false;
								}
							}
							else
							{
								successfullynetworkupload = false;
								Uploader.showNotificationFailonNetwork();
							}
						}
						catch(InvalidParameterException upex)
						{
							successfullynetworkupload = false;
						}
	                    if(!successfullynetworkupload)
	                    {
	                        AlarmReceiver.scheduleRetryForAllUploads(0);
	                    }
	                    else
	                    {
	                    	Log.i("ZALNERO", "Upload service uploaded all stapps and pictures");
	                    	AlarmReceiver.onEverythingUploaded();
	                    }						
					}					
					else if(ACTION_SCHEDULEUPLOAD.equals(action))
					{
						
						Log.i("ZALNERO", "Starting stapp and picture upload");
						boolean successfullynetworkupload = true;
						// Read with a default of 0 and handed to scheduleRetryForAllUploads on
						// failure, instead of the 0 the other actions pass.
						long lastdurationtillexecution = i.getExtras().getLong(AlarmReceiver.invocationmillis, 0);
						if((!WorldAnnotationServiceUploadUtils.hasAnythingtoUpload() && !PictureUploadUtils.hasAnythingtoUpload()))
						{
							decreaseReferences();
							MainApplication.getExecutor().execute(new Runnable() 
							{	
								@Override
								public void run() {
								   checkReferences();							
								}
							});
							return;
						}
						
						//Only upload when the previous scheduler has finished uploading
						if(WorldAnnotationServiceUploadUtils.iscurrentlyUploading() || PictureUploadUtils.iscurrentlyUploading())
						{
							successfullynetworkupload = false;	
						}
						try
						{
							if(successfullynetworkupload && MainApplication.hasNetworkConnection())
							{
								if(recentUploader.startUpload(PostingService.this, true).equals(Uploader.State.FAILED))
								{
									successfullynetworkupload = false;
								}
							}
							else
								successfullynetworkupload = false;
						}
						catch(InvalidParameterException upex)
						{
							successfullynetworkupload = false;
						}
	                    if(!successfullynetworkupload)
	                    {
	                    	Log.i("ZALNERO", "Upload service rescheduled");
	                        AlarmReceiver.scheduleRetryForAllUploads(lastdurationtillexecution);
	                    }
	                    else
	                    {
	                    	Log.i("ZALNERO", "Upload service uploaded all stapps and pictures");
	                    	AlarmReceiver.onEverythingUploaded();
	                    }						
					}
					else if(ACTION_SYNCUPLOAD.equals(action))
					{
						// Runs the same checks as the scheduled upload, but a failure schedules
						// nothing and only success reports everything uploaded.
						Log.i("ZALNERO", "Starting sync stapp and picture upload");
						boolean successfullynetworkupload = true;
						i.getExtras().getLong(AlarmReceiver.invocationmillis, 0);
						if((!WorldAnnotationServiceUploadUtils.hasAnythingtoUpload() && !PictureUploadUtils.hasAnythingtoUpload()))
						{
							decreaseReferences();
							MainApplication.getExecutor().execute(new Runnable() 
							{	
								@Override
								public void run() {
								   checkReferences();							
								}
							});
							return;
						}
						
						//Only upload when the previous scheduler has finished uploading
						if(WorldAnnotationServiceUploadUtils.iscurrentlyUploading() || PictureUploadUtils.iscurrentlyUploading())
						{
							successfullynetworkupload = false;	
						}
						try
						{
							if(successfullynetworkupload && MainApplication.hasNetworkConnection())
							{
								if(recentUploader.startUpload(PostingService.this, true).equals(Uploader.State.FAILED))
								{
									successfullynetworkupload = false;
								}
							}
							else
								successfullynetworkupload = false;
						}
						catch(InvalidParameterException upex)
						{
							successfullynetworkupload = false;
						}
						//do not reschedule for a sync upload
	                    if(successfullynetworkupload)
	                    {
	                    	Log.i("ZALNERO", "Upload service uploaded all stapps and pictures");
	                    	AlarmReceiver.onEverythingUploaded();
	                    }						
					}
					else if(ACTION_PICTURE_UPLOAD.equals(action))
					{
						  // Builds a PictureUploadResultEvent from the GUID, the parsed local
						  // image URI and the requestor. A missing requestor extra gives ordinal
						  // 0, the first constant. The event is then pushed and its result handled
						  // like a post.
						  String guid = i.getStringExtra(GUID);
					      Uri imageiduri = Uri.parse(i.getStringExtra(PARAM_LOCALIMAGEID));
					      PictureUploadRequestor.EPictureRequestor requestor = PictureUploadRequestor.EPictureRequestor.values()[i.getIntExtra(PARAM_REQUESTOR, 0)];
					      PictureUploadResultEvent pupres = new PictureUploadResultEvent();
					      pupres.imageGuid = guid;
					      pupres.localdownsizedImageId = imageiduri;
					      pupres.uploadRequestor = requestor;
					      Uploader.WorldannotatIonPictureUploadRecentWrapper wrappper = new Uploader.WorldannotatIonPictureUploadRecentWrapper(pupres);
					      if(recentUploader.pushWARQ(wrappper, PostingService.this).equals(Uploader.State.FAILED))
					      {
					    	  AlarmReceiver.scheduleRetryForAllUploads(0);
					      }
					      else
					      {
					    	  AlarmReceiver.onEverythingUploaded();
					      }
					}
				}
					// Lowers the count for this intent on every path except the early returns
					// above, which lower it themselves.
					decreaseReferences();
			}			
		});
		// Queued after the work; stops the service only if, when it runs, no intent's work remains
		// counted.
		MainApplication.getExecutor().execute(new Runnable() 
		{	
			@Override
			public void run() {
			   checkReferences();							
			}
		});
	
		
		// Sticky, so after the process is killed the system may recreate the service with a null
		// intent, handled by the early branch.
		return Service.START_STICKY;
	}

	//Thread-save increase the number of currently running posts by 1
	private synchronized void inreaseReferences()
	{
		++running;
	}
	
	//Thread-save decrease the number of currently running posts by 1
	private synchronized void decreaseReferences()
	{
		--running;
	}
	
    //Thread-safe check that no posts are running anymore
	private synchronized void checkReferences()
	{
		if(running == 0)
		{			
			// stopSelf with no start id stops the service regardless of which start request came
			// last.
			this.stopSelf();
		}
	}
	
	/**
	 * Sends ACTION_SCHEDULEUPLOAD carrying millis under AlarmReceiver.invocationmillis, which a
	 * failed run passes back to scheduleRetryForAllUploads.
	 */
	public static void startUpload(long millis)
	{		
		Bundle extras = new Bundle();	
		extras.putLong(AlarmReceiver.invocationmillis, millis);
		Intent i = new Intent(MainApplication.getAppContext(), PostingService.class);
		i.setAction(ACTION_SCHEDULEUPLOAD);
		i.putExtras(extras);
		MainApplication.getAppContext().startService(i);		
	}

	/**
	 * The empty bundle still gives the intent an extras object, so getExtras() in the sync branch
	 * does not return null.
	 */
	public static void startSyncUpload()
	{		
		Bundle extras = new Bundle();	
		Intent i = new Intent(MainApplication.getAppContext(), PostingService.class);
		i.setAction(ACTION_SYNCUPLOAD);
		i.putExtras(extras);
		MainApplication.getAppContext().startService(i);		
	}

	
	
	
	@Override
	public void onDestroy() {
		MainApplication.eventbus.unregister(this);
	}
	
}
