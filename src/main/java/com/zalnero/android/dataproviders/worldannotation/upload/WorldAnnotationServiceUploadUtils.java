/*
 * Queues annotation posts on disk and tracks which have been sent to the server. Three cache
 * directories hold this state: queued post requests, annotations the server accepted while still
 * waiting for their pictures, and empty marker files for pictures already sent.
 * executePostWorldAnnotation runs one post on the shared executor, waits for it, and passes the
 * result to onWAUploaded. onWAUploaded either finishes the annotation, by firing events, upserting
 * it and deleting its files, or parks it in the waiting directory. onPictureUploaded completes a
 * parked annotation once every one of its picture guids has a marker, and the two lazily loaded
 * in-memory caches mirror the waiting directory and the markers.
 */
package com.zalnero.android.dataproviders.worldannotation.upload;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.android.views.events.AnnotationPostDone;
import com.zalnero.android.views.events.AnnotationPostRQ;
import com.zalnero.android.views.events.UpdatedWorldAnnotation;
import com.zalnero.android.views.settings.AutoPinSettings;
import com.zalnero.generaldatatypes.PostingStates;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class WorldAnnotationServiceUploadUtils {
	
	private static String tempWaUploadCache = "tempWaUploadCache";
	/**
	 * Holds one JSON AnnotationPostRQ per queued post; tryUploadAll, getAllPendingForUploadWAs,
	 * hasAnythingtoUpload and getAmountofZalneroToUpload all read this directory.
	 */
	public static File tempWaUploadDir = new File(	MainApplication.getAppContext().getCacheDir().getPath() + File.separator + tempWaUploadCache);
	
	private static String pendingWaPictures = "pendingWaPictures";
	/**
	 * Holds empty files named by picture guid; a file's existence is the only record that the
	 * picture was uploaded.
	 */
	protected static File  pendingWaPicturesDir = new File(	MainApplication.getAppContext().getCacheDir().getPath() + File.separator + pendingWaPictures);
	
	private static String pendingWaCache = "pendingWaCache";
	/**
	 * Holds one JSON WorldAnnotation per guid, written when the server answered POSTED_PENDING,
	 * and kept until its pictures are all marked.
	 */
	protected static File  pendingWaDir = new File(	MainApplication.getAppContext().getCacheDir().getPath() + File.separator + pendingWaCache);
	
	/**
	 * Most operations call this first, so a directory removed at run time is recreated before it
	 * is listed or written.
	 */
	public static void makeFolder(){
		if (!tempWaUploadDir.exists()) {
			tempWaUploadDir.mkdirs();
		}
		if (!pendingWaPicturesDir.exists()) {
			pendingWaPicturesDir.mkdirs();
		}
		if (!pendingWaDir.exists()) {
			pendingWaDir.mkdirs();
		}
	}
	
	/**
	 * Deletes only the first file whose name contains the guid; with names from generateFileName,
	 * "1000_abc" matches guid "abc".
	 */
	private static void deleteTmpWA(String worldAnnotationGuid){
		File[] listOfFiles = tempWaUploadDir.listFiles();
		if(listOfFiles != null && listOfFiles.length > 0){
			for (File f : listOfFiles) {
				if(f.getName().contains(worldAnnotationGuid)){
					f.delete();
					break;
				}
			}
		}
	}
	
	/**
	 * Clears the waiting directory only; the in-memory list and the picture markers are left as
	 * they are.
	 */
	public static void deleteAllUploaddedPendingWAs(){
		File[] listOfFiles = pendingWaDir.listFiles();
		if(listOfFiles != null && listOfFiles.length > 0){
			for (File f : listOfFiles) {
				f.delete();
			}
		}
	}
	
	/**
	 * Records the marker and the cached guid without checking parked annotations, unlike
	 * onPictureUploaded. If createNewFile throws, the guid is not added to the set either.
	 */
	public static void putAlreadyUploadedWaPictureAsUploaded(String guid){
		makeFolder();
		try {
			File pictureFile = new File(pendingWaPicturesDir ,guid );
			pictureFile.createNewFile();
			getUploadedPictureGuids().add(guid);
		} catch (IOException e) {
		}
	}
	
	/**
	 * Shares the class lock with onWAUploaded, so marker updates and completion do not interleave.
	 */
	public static synchronized void onPictureUploaded(String pictureGuid) {
		makeFolder();
		
		try {
			File pictureFile = new File(pendingWaPicturesDir ,pictureGuid );
			pictureFile.createNewFile();
			
			getUploadedPictureGuids().add(pictureGuid);
			List<WorldAnnotation> was = getUploadedWorldAnnotationsWithMissingPictures();
			
			AnnotationPostDone postdone = null;
			
			// Each call completes at most one parked annotation: the first whose picture guids are
			// all in the uploaded set. An annotation with no picture guids is never completed
			// here.
			if(was != null && was.size() != 0){
				labelouter:
				for (WorldAnnotation wa : was) {
					if(wa.pictureGuids != null && wa.pictureGuids.size() > 0){
						boolean allcontained = true;
						for (String currentguid : wa.pictureGuids) {
							if(!getUploadedPictureGuids().contains(currentguid)){
								allcontained = false;
								break;
							}
						}
						
						if(allcontained){
							postdone = new AnnotationPostDone();
							postdone.success = true;
							postdone.worldAnnotation = wa;
							// The list element itself is modified and handed on, so onWAUploaded
							// can later remove this exact object from the cached list.
							postdone.worldAnnotation.date = new Date();						
							postdone.worldAnnotation.isNewPosted = true;
							postdone.worldAnnotation.isPublished = true;
							postdone.worldAnnotationResponse = new WorldAnnotationResponse();
							postdone.worldAnnotationResponse.state = PostingStates.POSTED_DELAYED;
							postdone.worldAnnotationResponse.worldAnnotationGuid = wa.guid;
							
							// Leaves both loops at once; onWAUploaded runs only after iteration
							// ends, so its removal from the list cannot disturb the loop.
							break labelouter;
						}
					}
				}
			}
			
			// The guid doubles as the associated file name, which makes onWAUploaded delete
			// pendingWaDir/guid.
			if(postdone != null)
				onWAUploaded(postdone, postdone.worldAnnotation.guid);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null until first use; after that it is updated in step with pendingWaDir by onWAUploaded
	 * rather than reloaded from disk.
	 */
	private static List<WorldAnnotation> uploadedWorldAnnotationsWithMissingPictures = null;
	private static List<WorldAnnotation> getUploadedWorldAnnotationsWithMissingPictures (){
		if(uploadedWorldAnnotationsWithMissingPictures != null)
			return uploadedWorldAnnotationsWithMissingPictures;
		
		uploadedWorldAnnotationsWithMissingPictures = loaduploadedWorldAnnotationsWithMissingPictures();
	    return uploadedWorldAnnotationsWithMissingPictures;
	}
	/**
	 * A file that cannot be read or parsed is skipped on its own; the others are still returned.
	 */
	private static List<WorldAnnotation> loaduploadedWorldAnnotationsWithMissingPictures(){
		makeFolder();
		
		List<WorldAnnotation> res = new ArrayList<WorldAnnotation>(1);
		
		 try {
	            File[] listOfFiles = pendingWaDir.listFiles();
	            if(listOfFiles == null || listOfFiles.length <= 0){
	            	return res;
	            }
	            
	            res = new ArrayList<WorldAnnotation>(listOfFiles.length);
	            
	            for (File f : listOfFiles) {
					try {
						WorldAnnotation postrq 	 	 = MainApplication.objMapper.readValue(WorldAnnotationServiceUploadUtils.readFile(f) , WorldAnnotation.class);
						res.add(postrq);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		 }
	     
	     return res;
	}
	
	/**
	 * Mirrors the marker file names in pendingWaPicturesDir; loaded once, then changed by the add
	 * and remove calls in this class.
	 */
	private static Set<String> uploadedPictureGuids = null;
	public static Set<String> getUploadedPictureGuids (){
		makeFolder();
		
		if(uploadedPictureGuids != null)
			return uploadedPictureGuids;
		
		uploadedPictureGuids = getuploadedPictureGuids();
	    return uploadedPictureGuids;
	}
	private static Set<String> getuploadedPictureGuids (){
		makeFolder();
		
		 Set<String> res = new HashSet<String>();
		 
		 try {
			 File[] listOfFiles = pendingWaPicturesDir.listFiles();
	            if(listOfFiles == null || listOfFiles.length <= 0){
	            	return res;
	            }
	            
	            for (File f : listOfFiles) {
	            	 res.add(f.getName());
				}
	            
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		 }
	     
	     return res;
	}
	
	/**
	 * tryUploadAll calls this once for each queued request that posted successfully, after its
	 * result was handled.
	 */
	public interface AllWorldAnnotationUploadProgressListener{
		void onWorldAnnotationUploaded(WorldAnnotation uploadedWA);
	}
	
	/**
	 * POSTED and POSTED_DELAYED finish the annotation; POSTED_PENDING parks it; any other state
	 * leaves files and caches untouched.
	 */
	private static synchronized void onWAUploaded(final AnnotationPostDone postdone, String associatedFileName) {
		makeFolder();
		
		if(postdone.worldAnnotationResponse.state.equals(PostingStates.POSTED) || 
				postdone.worldAnnotationResponse.state.equals(PostingStates.POSTED_DELAYED)
				){
			// Markers and cache entries are cleared only when the annotation lists pictures.
			if(postdone.worldAnnotation.pictureGuids != null && postdone.worldAnnotation.pictureGuids.size() > 0){
				for (String pictureguid : postdone.worldAnnotation.pictureGuids) {
					new File(pendingWaPicturesDir,pictureguid).delete();
					getUploadedPictureGuids().remove(pictureguid);
				}
				getUploadedWorldAnnotationsWithMissingPictures().remove(postdone.worldAnnotation);
			}
			
			// Events and the content-provider upsert run later on the executor, so this
			// synchronized method does not wait for them; the file deletions below may finish
			// first.
			MainApplication.getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					
					boolean autoPin = 
							AutoPinSettings.isAutoPinOnPostEnabled();
					
					if(autoPin){
						 try {
							// If user data is not loaded yet, autoPin is reset to false, so
							// neither the pin event nor the update event is posted.
							postdone.worldAnnotation.markSaved(AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName);
						} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
							autoPin = false;
						}
					}
					
					MainApplication.eventbus.post(postdone);
					
					WorldAnnotationContentProviderService.upsertWorldAnnotation(postdone.worldAnnotation);
					
					if(autoPin){
						AnnotationAddedToUserSavings pinWaEvent = new AnnotationAddedToUserSavings();
						pinWaEvent.addedAnnotation = postdone.worldAnnotation;
						MainApplication.eventbus.post(pinWaEvent);
						
						MainApplication.eventbus.post(new UpdatedWorldAnnotation(postdone.worldAnnotation));
					}
				}
			});
			
			// Deletes both name forms, the associated file name and the bare guid; deleting a file
			// that does not exist has no effect.
			try {
				new File(tempWaUploadDir,associatedFileName).delete();
				new File(tempWaUploadDir,postdone.worldAnnotation.guid).delete();
			} catch (Exception e) {
			}
			// Also removes a queued request stored under a timestamped name such as "1000_guid".
			deleteTmpWA(postdone.worldAnnotation.guid);
			
			try {
				new File(pendingWaDir,associatedFileName).delete();
				new File(pendingWaDir,postdone.worldAnnotation.guid).delete();
			} catch (Exception e) {
			}
		}
		else if(postdone.worldAnnotationResponse.state.equals(PostingStates.POSTED_PENDING)){
			try {
				// The write and the later delete of the queued file share one try, so if writing
				// fails the queued request stays and can be posted again.
				String postrqstring = MainApplication.objMapper.writeValueAsString(postdone.worldAnnotation);
				String filename  	= postdone.worldAnnotation.guid;
				FileOutputStream out= new FileOutputStream(new File(pendingWaDir, filename));
				out.write(postrqstring.getBytes());
				out.close();
				
				List<WorldAnnotation> was = getUploadedWorldAnnotationsWithMissingPictures();
				// Inserted at the front so onPictureUploaded checks the newest parked annotation
				// first.
				was.add(0, postdone.worldAnnotation);
				
				new File(tempWaUploadDir,associatedFileName).delete();
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For example, time 1000 ms and guid "abc" give "1000_abc".
	 */
	public static String generateFileName(WorldAnnotation wa){
		
		return  (new Date()).getTime() + "_" + wa.guid;
	}
	
	/**
	 * True while any executePostWorldAnnotation call still holds its guid in uploadtasks.
	 */
	public static boolean iscurrentlyUploading(){
		return !uploadtasks.isEmpty();
	}
	
	/**
	 * True if queued requests exist, else if parked annotations exist, else if the content
	 * provider reports work; an exception while checking leaves false.
	 */
	public static boolean hasAnythingtoUpload(){
		boolean somethingpending = false;
		try {
            File[] listOfFiles = tempWaUploadDir.listFiles();
            if(listOfFiles == null || listOfFiles.length <= 0){
            	listOfFiles = pendingWaDir.listFiles();
            	if((listOfFiles == null || listOfFiles.length <= 0) && !WorldAnnotationContentProviderService.hasAnythingToUpload()){
            		somethingpending = false;
            	}else
            		somethingpending = true;
            }else
        		somethingpending = true;
            	
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
		return somethingpending;
	}
	
	/**
	 * Counts queued request files only; parked annotations are not included.
	 */
	public static int getAmountofZalneroToUpload(){
		int size = 0;
		File[] listOfFiles = tempWaUploadDir.listFiles();
        if(listOfFiles != null && listOfFiles.length > 0){
        	size = listOfFiles.length;
        }
		
		return size;
	}
	
	/**
	 * Returns false on the first failed post, leaving later files for another run. Any exception,
	 * including the one thrown for a guid already uploading, also yields false.
	 */
	public static boolean tryUploadAll(AllWorldAnnotationUploadProgressListener listener){
		boolean all = false;
			
		try {
			File[] listOfFiles = tempWaUploadDir.listFiles();
            if(listOfFiles != null && listOfFiles.length > 0){
            	for (File f : listOfFiles) {
					AnnotationPostRQ postrq = null;
					try {
						postrq = MainApplication.objMapper.readValue(readFile(f), AnnotationPostRQ.class);
					} catch (Exception e) {
						// A file that cannot be parsed is deleted so it does not block later runs.
						f.delete();
						e.printStackTrace();
						continue;
					}
					if(!executePostWorldAnnotation(postrq, f.getName())){
						return false;
					}
					else if(listener != null)
						listener.onWorldAnnotationUploaded(postrq.annotation);
				}
            }
            
            all = true;
		}
		catch (Exception e) {
		}
		
		return all;
	}
	
	/**
	 * Queued requests are listed first, then parked annotations, all marked new and unpublished.
	 */
	public static List<WorldAnnotation> getAllPendingForUploadWAs(){
		List<WorldAnnotation> wasToUpload = new ArrayList<WorldAnnotation>();
		
		try {
			File[] listOfFiles = tempWaUploadDir.listFiles();
            if(listOfFiles != null && listOfFiles.length > 0){
            	for (File f : listOfFiles) {
					// A parse failure here goes to the outer catch, so the list returned holds
					// only what was read before it and no parked annotations.
					AnnotationPostRQ postrq = MainApplication.objMapper.readValue(readFile(f), AnnotationPostRQ.class);
					
					postrq.annotation.isNewPosted = true;
					postrq.annotation.isPublished = false;
					
					wasToUpload.add(postrq.annotation);
				}
            }
            
            
            listOfFiles = pendingWaDir.listFiles();
            if(listOfFiles == null || listOfFiles.length <= 0){
            	return wasToUpload;
            }
            
            getUploadedWorldAnnotationsWithMissingPictures();
            
            for (File f : listOfFiles) {
				try {
					// Unlike the queued files above, a parked file that fails to parse is skipped
					// and the scan goes on.
					WorldAnnotation postrq 	 	 = MainApplication.objMapper.readValue(readFile(f) , WorldAnnotation.class);
					postrq.isNewPosted = true;
					postrq.isPublished = false;
					wasToUpload.add(postrq);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return wasToUpload;
	}
    
    /**
     * Appends "\n" after every line, so the result always ends with a newline; this does not
     * affect JSON parsing.
     */
    private static String readFile(File f) throws IOException {
    	makeFolder();
    	
        BufferedReader br = new BufferedReader(new FileReader(f));

        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }
	
	/**
	 * Keyed by annotation guid, so at most one upload per guid is in flight.
	 */
	private static Map<String,FutureTask<AnnotationPostDone>> uploadtasks = new WeakHashMap<String,FutureTask<AnnotationPostDone>>();
	public static boolean executePostWorldAnnotation(final AnnotationPostRQ postrq, String associatedFilename){
		Log.i("ZALNERO", "Starting stapp upload");
		
		makeFolder();
		
		FutureTask<AnnotationPostDone> uploadTask = null;
		boolean res = false;
        synchronized (uploadtasks) {
        	// The check and the put share one lock, so only one caller per guid gets through.
        	if (uploadtasks.containsKey(postrq.annotation.guid)) {
        		throw new InvalidParameterException("upload already in progress");
        	}
        	uploadTask 	 = new FutureTask<AnnotationPostDone>(new WorldAnnotationPostTask(postrq));
        	uploadtasks.put(postrq.annotation.guid, uploadTask);
        }
    	try
    	{
	        // The calling thread blocks in get until the task finishes, so a caller should not be
	        // the executor's only thread.
	        MainApplication.getExecutor().execute(uploadTask);
	        
	        // Waits at most 300 * 1000 = 300000 ms, five minutes; a timeout, interruption or task
	        // failure is caught below and leaves res false.
	        AnnotationPostDone postdone = uploadTask.get(300*1000, TimeUnit.MILLISECONDS);
	        
	        if(postdone != null){
	        	onWAUploaded(postdone, associatedFilename);
	        	// True whenever the task returned a result, whatever state the server gave.
	        	res = true;
	        	Log.i("ZALNERO", "Stapp uploaded successfully");
	        }
	        else{
	        		res = false;
	        }
    	}
    	catch(Exception e){
    	}
        
    	if(!res)
    		Log.i("ZALNERO", "Stapp upload failed");
    	
        // Always reached with a task, because the duplicate case throws before uploadTask is set;
        // the guid is freed even after a timeout.
        if(uploadTask != null){
            synchronized (uploadtasks) {
            	uploadtasks.remove(postrq.annotation.guid);
		}
        }
    	
    	return res;
	}
}
