/*
 * Turns a batch of photo files into public comment world annotations, one per photo.
 * createWorldannotationFromPictures works on a background executor: it keeps only the photos that
 * have valid GPS coordinates, shows a blocking dialog and has each photo compressed. Each
 * compressed-picture event then returns through the event bus to picturesAreReady. That method
 * builds the annotation, starts the picture upload, writes the JSON request to disk and queues a
 * content-provider insert through an aspect closure. A shared counter tracks pictures still
 * outstanding, and when it reaches zero the posting service is started and the dialog is
 * dismissed.
 */
package com.zalnero.android.pictureloading.bulkupload;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.dataproviders.PostingService;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.dataproviders.worldannotation.upload.WorldAnnotationServiceUploadUtils;
import com.zalnero.android.pictureloading.events.PictureInsertedAndCompressed;
import com.zalnero.android.pictureloading.upload.PictureUploadPreparer;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.events.AnnotationPostRQ;
import com.zalnero.android.views.poststapp.exceptions.MissingLocationInPostException;
import com.zalnero.android.views.poststapp.exceptions.MissingPictureInPostException;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.generaldatatypes.RGUID;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.EWorldAnnotationType;
import com.zalnero.worldannotation.PrivacySettings;
import com.zalnero.worldannotation.WorldAnnotation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.geojson.geometry.Point;

/**
 * Singleton whose instance stays subscribed to the event bus, since the constructor registers it
 * and nothing here unregisters it.
 */
public class WorldannotationAutoCreation { 

	private static WorldannotationAutoCreation instance = null;
	/**
	 * Main-thread queue for showing and dismissing the dialog; posts to it run in the order they
	 * were made.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Resources res = MainApplication.getAppContext().getResources();
 
    /**
     * Pictures of the current batch not yet handled; it is decremented once per mass-upload event,
     * whether or not that picture's annotation was built.
     */
    AtomicInteger pictureAmount = new AtomicInteger(0);
    Dialog blocker = null;
	 
	/**
	 * Kept between the call and the asynchronous events because picturesAreReady reads them as
	 * each picture arrives; a new call replaces them.
	 */
	List<String> tags= null;
	String userStappRequestGuid = null;
	 
      
    private WorldannotationAutoCreation(){  
	MainApplication.eventbus.registerSticky(this);
    } 
    
    public static  WorldannotationAutoCreation getInstance() {
	if (instance == null) {
	    instance =new WorldannotationAutoCreation();
	}
	return instance;
    }
   
    public void createWorldannotationFromPictures(final List<String> photoPaths, final List<String> tags, final String userStappRequestGuid) {
  
	this.tags = tags;
	this.userStappRequestGuid = userStappRequestGuid;
	 
	// Reading EXIF data touches the disk, so filtering and compression start off the calling
	// thread.
	MainApplication.getExecutor().execute(new Runnable() { 

	    @Override
	    public void run() { 
		//first filter out PhotoPaths, that are not usable
		for (Iterator<String> it = photoPaths.iterator(); it.hasNext();) {
		    // Removes entries from the caller's own list, so that list must support removal.
		    if(checkPictures(it.next())!=true)
			it.remove();   
		}
		// Set before any compression starts, so no event can decrement an unset count; e.g. 5
		// paths with 2 rejected gives 3.
		pictureAmount.set(photoPaths.size());
		// With no usable picture, no dialog is shown and no service is started.
		if (photoPaths.isEmpty())
		    return;
		 
		//block screen
		mHandler.post(new Runnable() {  
		    @Override    
		    public void run() { blocker = BlockingDialog.showBlockingDialog(1, res.getString(R.string.bulkuploadblockermessage)); }    
		}); 
		
		//and finally start to get metadata and start upload
		for (String PictureString  : photoPaths) {
		    Uri imageuri = Uri.fromFile(new File(PictureString));
		    // Work resumes in onEventBackgroundThread when a matching compressed-picture event
		    // arrives.
		    PictureUploadPreparer.compressPictureForBulkUpload(imageuri);
		}
	    }
	});
    }
   
   
    /**
     * Any exception is only printed, so a failed picture still reaches the decrement below and is
     * counted off the batch.
     */
    private void picturesAreReady(PictureInsertedAndCompressed capture) {
	
	 try {
	 
	     ExtendedLocation waLocation = new ExtendedLocation(capture.exifImagePoint);
	    
	     AnnotationPostRQ postrq = new AnnotationPostRQ(waLocation);
    
	     //prepare posting data structure
	     WorldAnnotation worldAnnotation = new WorldAnnotation();
    
	     //build and send postrq
	     worldAnnotation.guid = RGUID.generateNew().toString();
	     worldAnnotation.position = waLocation;
	     worldAnnotation.pictureGuids = new ArrayList<String>();
	     worldAnnotation.annotationBody = "";
	     
	     //send off the pictures
	     List<PictureInsertedAndCompressed> pictures = new ArrayList<PictureInsertedAndCompressed>();
	     pictures.add(capture);
   
	     if(pictures==null || pictures.isEmpty())
		 throw new MissingPictureInPostException();
   
	     // Upload starts before the location check further down, so a picture can be uploaded even
	     // when its annotation is later rejected.
	     PictureUploadPreparer.startUpload(pictures);
   
	     for (PictureInsertedAndCompressed pic : pictures)
		 worldAnnotation.pictureGuids.add(pic.imageGuid);
	      
	     //pick a timestamp
	    
	     try { 
		 // A zero EXIF time counts as missing; this throw, like a null point, falls back to the
		 // current time.
		 if(capture.exifImagePoint.timeStamp==0) throw new Exception();
		 
		 worldAnnotation.localCreationDate = new Date(capture.exifImagePoint.timeStamp);
		
	     } catch (Exception e) {
		  worldAnnotation.localCreationDate = new Date();
	     }
	    
	     worldAnnotation.privacySettings = new PrivacySettings();
	     worldAnnotation.privacySettings.scope = PrivacySettings.PrivacyVisibiltyScope.PUBLIC;
	     worldAnnotation.annotationType = EWorldAnnotationType.COMMENT;
	
	     // followp request also for Hashtag storage purpose!
	     try {
		 
		 // The request guid is assigned before tag conversion, so it is kept even when conversion
		 // throws and the tags stay unset.
		 worldAnnotation.userWorldAnnotationRequestGuid = userStappRequestGuid;
		 worldAnnotation.tags = Tag.convertHashTagStringListToWorldAnnotationHashTagList( tags); 
	     }
	     catch (Exception e) {
		 
	     }  
	     //throw user personal data
	     worldAnnotation.annotatingUserNickName = AndroidZalneroAPIHelper.getUserData().userNickName;
	     worldAnnotation.annotatingUserId = AndroidZalneroAPIHelper.getUserData().id;
    
	     // Failing here skips writing and inserting this annotation.
	     if (waLocation == null || waLocation.getBestPoint() == null)
		 throw new MissingLocationInPostException();
   
	     postrq.annotation = worldAnnotation;
    
	     postWorldAnnotation(postrq);
			
	 } catch (MissingPictureInPostException e) {
		 e.printStackTrace();
	 } catch (Exception e) {
		e.printStackTrace();
	 }
	 
	 //also count down number of pending uploads 
	    if (pictureAmount.decrementAndGet() == 0) {
		startService();
		hideBlocker();
	    }
    }
     
    /**
     * blocker is read and dismissed on the main looper.
     */
    private void hideBlocker() {
	    // The show runnable was posted to this same queue before compression began, so it runs
	    // before this one and blocker is normally set by then.
	    mHandler.post(new Runnable() {  
		@Override    
		public void run() {  
		if (blocker != null)
		    blocker.dismiss(); 
		}    
	    });
    }
  
    private void startService() {
	Intent intent = new Intent(MainApplication.getAppContext(), PostingService.class);
	intent.setAction("com.zalnero.onAppStart");
	Bundle mBundle = new Bundle();
	intent.putExtras(mBundle);
	MainApplication.getAppContext().startService(intent);
    }
   
    /**
     * Persists the request first and queues the database insert only afterwards; if serializing or
     * writing throws, the insert is skipped.
     */
    private void postWorldAnnotation(AnnotationPostRQ postrq)
    {
	try {
	    // make Dir in internal Cache
	    WorldAnnotationServiceUploadUtils.makeFolder();
   
	    // serialize to Json 
	    String postrqstring = MainApplication.objMapper.writeValueAsString(postrq);

	    // write serialized file in internal application cache
	    String filename = WorldAnnotationServiceUploadUtils.generateFileName(postrq.annotation);
	    FileOutputStream out;
   
	    out = new FileOutputStream(new File(WorldAnnotationServiceUploadUtils.tempWaUploadDir, filename) );
	    try {
		out.write(postrqstring.getBytes());
	    } finally {
		// Closed in finally so the stream is released even when the write fails.
		out.close();
	    }
	     
	    final WorldAnnotation annotation = postrq.annotation;
   
	    // The closure carries the instance, the annotation and a join point for the insert call;
	    // the aspect controls how it runs, and its run ends in addWorldAnnotion.
	    AEnsureWorldAnnotationContentProviderBackground.aspectOf().ensurebackgroundexecution(new AddWorldAnnotionClosure( new Object[]{
		WorldannotationAutoCreation.this,
		annotation,
		Factory.makeJP( addWorldAnnotionPoint, this, null, annotation)   
	    }).linkClosureAndJoinPoint(4096));
    

	} catch (Exception e) {
	    e.printStackTrace();
	}


    } 
    
    //Database Insertion
    private static JoinPoint.StaticPart addWorldAnnotionPoint = null; static { initJoinPoints(); }
    /**
     * Runs once from the static initializer, describing a call to the content-provider service's
     * addWorldAnnotion taking a WorldAnnotation.
     */
    private static void initJoinPoints() {
	Factory factory = new Factory("WorldannotationAutoCreation.java", WorldannotationAutoCreation.class);
	addWorldAnnotionPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "addWorldAnnotion", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.worldannotation.WorldAnnotation", "comment", "", "void"), 226);
    }
    
    /* asynch */
    final static void addWorldAnnotion(WorldannotationAutoCreation worldannotationAutoCreation, WorldAnnotation annotation, JoinPoint joinPoint) { 
	WorldAnnotationContentProviderService.addWorldAnnotion(annotation);
    }
    
    /**
     * Any exception, including an unreadable or missing geolocation, is caught and printed, and
     * yields false.
     */
    private static boolean checkPictures(String picturestring) {
 
	try { 
	
	    Uri imageuri = Uri.fromFile(new File(picturestring) );   
	    //check also for exceptions 
	    Point point = PictureUploadPreparer.getPhotoGeolocation(imageuri);
   
	    // GeoJSON order: longitude first, then latitude.
	    double longitude = point.coordinates[0];
	    double latitude = point.coordinates[1];

	    // Longitude 180 fails while -180 passes; latitude 90 passes and 91 fails.
	    if( latitude < -90 || latitude > 90 || longitude < -180 || longitude >= 180 )
		throw new IllegalArgumentException("Legal ranges: latitude [-90,90], longitude [-180,180).");
	
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
	return true;
    }
    
    //EventBus
    public void onEventBackgroundThread(PictureInsertedAndCompressed pictureUploadStartedEvent) {

	// Events for other requestors are ignored, so only bulk-upload pictures become annotations
	// here.
	if (pictureUploadStartedEvent.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.MassUploadRequestor))
	    picturesAreReady(pictureUploadStartedEvent);
    }
}
