/*
 * Saves a posted world annotation and hands it to PostingService for upload. run writes the
 * request's string form into the temporary upload folder, records the annotation through the
 * content provider and announces it on the event bus. It then starts PostingService with
 * ACTION_POSTSTAPP, carrying the same string and file name. Content-provider calls go through the
 * AEnsureWorldAnnotationContentProviderBackground aspect: a closure holding the task, the
 * annotation and a join point is given to the aspect's advice. Running that closure calls the
 * matching static Around method. The two static join-point descriptors are built once, when the
 * class loads.
 */
package com.zalnero.android.dataproviders;

import android.content.Intent;

import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.dataproviders.worldannotation.upload.WorldAnnotationServiceUploadUtils;
import com.zalnero.android.pictureloading.events.PictureInsertedAndCompressed;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.views.events.AnnotationPostDone;
import com.zalnero.android.views.events.AnnotationPostRQ;
import com.zalnero.android.views.events.PostInProgress;
import com.zalnero.worldannotation.WorldAnnotation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class WorldAnnotationPostTask implements Runnable {

	/**
	 * Supplied by PostingService.postWorldAnnotation; run changes its annotation's revision and
	 * flags in place.
	 */
	private final AnnotationPostRQ postrq;
	
	WorldAnnotationPostTask(AnnotationPostRQ rq)
	{
		this.postrq = rq;
	}
	
		 
	@Override
	public void run() {
		try
	    { 
			//Assure the worlannotationupload folder exists
			WorldAnnotationServiceUploadUtils.makeFolder();
			
			// Updates raise the revision before the request is serialized below, so the saved file
			// and the intent carry the new value; for example, revision 3 becomes 4.
			if(postrq.isUpdateOfExistingWorldAnnotation)
			{
				//update the annotation in the database
				List<String> guidlist = new ArrayList<String>(1);
				guidlist.add(postrq.annotation.guid);
				postrq.annotation.revision++;
				//assure the new annotation is not set to published state
				postrq.annotation.isPublished=false;
				upsertWorldAnnotation(postrq.annotation);	
				
				
				//mark all already (partly) uploaded picture guids as uploaded to
				//prevent future uploads
				if(postrq.alreadyUploadedImageGuids !=null && postrq.alreadyUploadedImageGuids.size() >0)
				{
					for(String guid : postrq.alreadyUploadedImageGuids)
					{
						WorldAnnotationServiceUploadUtils.putAlreadyUploadedWaPictureAsUploaded(guid);
					}
				}
			}
			 // The file is closed before the annotation is added and the service is started, so
			 // the request is already on disk under filname when PostingService receives it.
			 String postrqstring =	MainApplication.objMapper.writeValueAsString(postrq);		         
	         String filname = WorldAnnotationServiceUploadUtils.generateFileName(postrq.annotation);
	         FileOutputStream f = new FileOutputStream(new File(WorldAnnotationServiceUploadUtils.tempWaUploadDir,filname));
	         try {
	        	 f.write(postrqstring.getBytes());
	         } finally {
	        	 f.close();
	         }
	         // Runs for updates too, after the upsert above.
	         addWorldAnnotion(postrq.annotation);
	   	     PostInProgress postinProgress = new PostInProgress();
	   	     postinProgress.postedAnnotationInprogress = postrq.annotation;
	   	     // These flags are set on the object that was already serialized, so the intent string
	   	     // lacks them; PostingService sets them again after parsing.
	   	     postinProgress.postedAnnotationInprogress.isNewPosted = true;
             postinProgress.postedAnnotationInprogress.isPublished = false;
	   	     MainApplication.eventbus.post(postinProgress); 
	   	     //remove any picture uploads from previous uploads from the eventbus
	   	    MainApplication.eventbus.removeSticky(new PictureUploadResultEvent());
	   	    MainApplication.eventbus.removeSticky(new PictureInsertedAndCompressed());
	   	    Intent i = new Intent(MainApplication.getAppContext(), PostingService.class);
			i.setAction(PostingService.ACTION_POSTSTAPP);
			i.putExtra(PostingService.PARAM_POSTRQ, postrqstring);
			i.putExtra(PostingService.PARAM_WA_FILENAME, filname);
			MainApplication.getAppContext().startService(i);
	    }catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	// the post is not stored, so it is reported as failed
	    	MainApplication.eventbus.post(new AnnotationPostDone());
	    }
		
	}
	
	//run the content provider upsert through the background execution aspect
	private void upsertWorldAnnotation(WorldAnnotation wa) throws Exception
	{
		// The join point has this task as source, no target and the annotation as its argument.
		// The aspect's advice decides how and where the closure runs.
		JoinPoint point = Factory.makeJP(upsertJoinPoint, this, null, wa);
		AEnsureWorldAnnotationContentProviderBackground.aspectOf().ensurebackgroundexecution(new UpsertWorldAnnotationClosure(new Object[]{this,wa,point}).linkClosureAndJoinPoint(4096));
	}
	
	//run the content provider insert through the background execution aspect
	private void addWorldAnnotion(WorldAnnotation wa) throws Exception
	{
		JoinPoint point = Factory.makeJP(addJoinPoint, this, null, wa);
		AEnsureWorldAnnotationContentProviderBackground.aspectOf().ensurebackgroundexecution(new AddWorldAnnotationClosure(new Object[]{this,wa,point}).linkClosureAndJoinPoint(4096));
	}
	
	/**
	 * Called from UpsertWorldAnnotationClosure.run with the task, annotation and join point stored
	 * in the closure.
	 */
	static final void upsertWorldAnnotationAround(WorldAnnotationPostTask task,WorldAnnotation annotation,JoinPoint joinPoint){
	      WorldAnnotationContentProviderService.upsertWorldAnnotation(annotation);
	}
	
	/**
	 * Called from AddWorldAnnotationClosure.run with the task, annotation and join point stored in
	 * the closure.
	 */
	static final void addWorldAnnotionAround(WorldAnnotationPostTask task,WorldAnnotation annotation,JoinPoint joinPoint){
	      WorldAnnotationContentProviderService.addWorldAnnotion(annotation);
	}
	
	/**
	 * Assigned by initJoinPoints in the static initializer, so both are set before any instance
	 * can call the content provider.
	 */
	private static JoinPoint.StaticPart upsertJoinPoint = null;
	private static JoinPoint.StaticPart addJoinPoint = null;

	 private static void initJoinPoints()
	 {
		  Factory factory = new Factory("PostingService.java", WorldAnnotationPostTask.class);
		  upsertJoinPoint=factory.makeSJP("method-call", factory.makeMethodSig("9", "upsertWorldAnnotation", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.worldannotation.WorldAnnotation", "comment", "", "void"), 129);
		  addJoinPoint=factory.makeSJP("method-call", factory.makeMethodSig("9", "addWorldAnnotion", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.worldannotation.WorldAnnotation", "comment", "", "void"), 156);
	 }
	 
	 static
	 {
	  initJoinPoints();
	 }
}
