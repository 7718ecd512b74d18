/*
 * Posts a world annotation to the server once, after first working out which place the annotation
 * refers to when that place may still be being created. call takes the place from the annotation
 * itself, from the creation request's entity guid, or from the last selected place suggestion.
 * Failing those, it requests place creation and waits for a PlaceCreationResult, which the event
 * bus delivers to onEventBackgroundThread. Both the calling thread and the event handler end in
 * fillAndPostWorldannotation, which lets only its first caller post and stores the outcome in
 * postdone, the value call returns.
 */
package com.zalnero.android.dataproviders.worldannotation.upload;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.PlaceCreationResult;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.events.AnnotationPostDone;
import com.zalnero.android.views.events.AnnotationPostRQ;
import com.zalnero.generaldatatypes.PostingStates;
import com.zalnero.worldannotation.WorldAnnotationResponse;

import java.security.InvalidParameterException;
import java.util.concurrent.Callable;

public class WorldAnnotationPostTask implements Callable<AnnotationPostDone> {
	
	
	/**
	 * Set by the first fillAndPostWorldannotation caller and never reset, so each task posts at
	 * most once; read and written under runningLock.
	 */
	private Boolean isRunning = false;
	/**
	 * Guards isRunning and postdone. fillAndPostWorldannotation holds it through the whole server
	 * call, so other threads entering that method block until the post ends.
	 */
	private final Object runningLock = new Object();
	/**
	 * Monitor on which call waits for the place creation result and which onEventBackgroundThread
	 * notifies.
	 */
	private final Object placeCreationWaiter = new Object();
	AnnotationPostRQ annotationPostRq;
	
	public WorldAnnotationPostTask(AnnotationPostRQ annotationPostRq){
		this.annotationPostRq = annotationPostRq;
 	}
	
	/**
	 * Result of the single post: null until fillAndPostWorldannotation runs, and returned by call.
	 */
	AnnotationPostDone postdone;
	public AnnotationPostDone call() throws Exception{		
		// Registering before any branch means a PlaceCreationResult arriving soon after
		// offlineRQPlaceNewcreation still reaches this task.
		MainApplication.eventbus.register(this);
		try{
			
			// Because && binds tighter than ||, this posts directly when the annotation already
			// has a place with a guid, or when there is no creation request to resolve.
			if (annotationPostRq.annotation.placeOrHappening != null && annotationPostRq.annotation.placeOrHappening.hasGuid() || annotationPostRq.associatedPlaceCreationRequest == null)
				fillAndPostWorldannotation(annotationPostRq);
			else if (annotationPostRq.associatedPlaceCreationRequest != null && annotationPostRq.associatedPlaceCreationRequest.request != null && (annotationPostRq.associatedPlaceCreationRequest.request.entityGuid != null && !annotationPostRq.associatedPlaceCreationRequest.request.entityGuid.equals(""))){
				// The creation request already carries a non-empty entity guid, so a stub built
				// from it serves as the place without waiting for creation.
				annotationPostRq.annotation.placeOrHappening = annotationPostRq.associatedPlaceCreationRequest.request
						.getCorrespondingEntityStubWithRequestGuid();	
				annotationPostRq.annotation.placeSelectionType = annotationPostRq.associatedPlaceCreationRequest.request.placeSelectionType; 
				annotationPostRq.associatedPlaceCreationRequest = null; 
				fillAndPostWorldannotation(annotationPostRq);
				try{MainApplication.eventbus.unregister(this);}catch(Exception ex){}
			}else{		
					SelectedPlaceSuggestionsEvent suggestions = RevealPlaceAndLocationService.getLastEmitSelectedPlaceSuggestions();	
						// Reuses the most recently emitted selected suggestion only if it already
						// has a guid and has the same name the user entered in the creation
						// request.
						if (suggestions != null && suggestions.selectedplace != null && suggestions.selectedplace.hasGuid() && suggestions.selectedplace.hasName(annotationPostRq.associatedPlaceCreationRequest.request.userEnteredName)) 
						{
							annotationPostRq.annotation.placeOrHappening = suggestions.selectedplace.getCorrespondingStub();
							try{MainApplication.eventbus.unregister(this);}catch(Exception ex){}
							annotationPostRq.annotation.placeSelectionType = annotationPostRq.associatedPlaceCreationRequest.request.placeSelectionType; 
							annotationPostRq.associatedPlaceCreationRequest = null; 
							fillAndPostWorldannotation(annotationPostRq);
						}
						else
						{						
							try{
								// Asks for the place to be created. The outcome comes back as a
								// PlaceCreationResult to onEventBackgroundThread, which posts and
								// then notifies placeCreationWaiter.
								RevealPlaceAndLocationService.offlineRQPlaceNewcreation(annotationPostRq.associatedPlaceCreationRequest);
							// Unless the created place was already reported (and posted with), waits
							// up to 45 s (45 * 1000 ms) for onEventBackgroundThread to report it and
							// notify.
							synchronized (placeCreationWaiter) {
							if (postdone == null)
							placeCreationWaiter.wait( 1000*45 ); 							
							}
							// Entering this block waits while a post is in progress on another
							// thread, since fillAndPostWorldannotation holds runningLock through
							// the server call.
							synchronized (runningLock) {
							//first, check if isRunning is enabled
							if (isRunning){
								//if isRunning, check if postdone is initialized yet, if it was the posting is already ready. if not wait until place suggestions are posted 45sec
								if (postdone == null){
									runningLock.wait(1000*45);
								}
							}else{
								// if no one has done the annotation post yet... do it !
								if (postdone == null){
									// Fallback after the timeout or a failed creation: the
									// annotation is posted with whatever place it still holds.
									fillAndPostWorldannotation(annotationPostRq);
								}
							}	
							}				
							}
							catch(InterruptedException ex){
								// An interruption, or an InvalidParameterException from the
								// creation request, still ends in a post, so the annotation is not
								// dropped.
								fillAndPostWorldannotation(annotationPostRq);
								ex.printStackTrace();
							}catch(InvalidParameterException ex){
								fillAndPostWorldannotation(annotationPostRq);
							}					
						}		
				
			}
		 }
		 catch(Exception ex ){
			 // Also catches the IllegalMonitorStateException that fillAndPostWorldannotation
			 // throws for a second caller; it is only printed, and the stored postdone is still
			 // returned.
			 ex.printStackTrace();
		 }
		 try{MainApplication.eventbus.unregister(this);}catch(Exception ex){}
		 try{isRunning.notifyAll();}catch(Exception ex){}
		// Null only when an exception not handled above escapes before any post runs.
		return postdone;
		
	}
	
	/**
	 * Runs on an event bus background thread for each PlaceCreationResult while the task is
	 * registered. Results for other requests are skipped by comparing the client-side creation
	 * guid.
	 */
	public void onEventBackgroundThread(PlaceCreationResult place){
		if (!place.clientSideRequestGuid.equals(annotationPostRq.associatedPlaceCreationRequest.request.tmpCreationRequestClientSideGUID))
			return;
		// A successful creation is accepted if the created entity has the user-entered name or the
		// response echoes the same client-side guid.
		if (place.e == null && place.placeOrHappeningCreationResponse.success){
			if (place.placeOrHappeningCreationResponse.entity.hasName(annotationPostRq.associatedPlaceCreationRequest.request.userEnteredName) || 
					place.placeOrHappeningCreationResponse.tmpCreationRequestClientSideGUID.equals(annotationPostRq.associatedPlaceCreationRequest.request.tmpCreationRequestClientSideGUID)){				
				// Copies the created place and the selection type into the annotation and drops
				// the creation request before posting, as the resolved branches in call do.
				annotationPostRq.annotation.placeOrHappening = place.placeOrHappeningCreationResponse.entity.getCorrespondingStub();	
				annotationPostRq.annotation.placeSelectionType = annotationPostRq.associatedPlaceCreationRequest.request.placeSelectionType; 
				annotationPostRq.associatedPlaceCreationRequest = null; 
				try{MainApplication.eventbus.unregister(this);}catch(Exception ex){}
				fillAndPostWorldannotation(annotationPostRq);
				// Wakes call after the post so its check of postdone skips the fallback post.
				try{synchronized (placeCreationWaiter) {placeCreationWaiter.notifyAll();}}catch(Exception ex){}				
			}				
		}else{
			// On an error or failed creation, the waiter is released and an empty
			// AnnotationPostDone is posted on the bus; call then posts the annotation itself.
			try{MainApplication.eventbus.unregister(this);}catch(Exception ex){}
			try{synchronized (placeCreationWaiter) {placeCreationWaiter.notifyAll();}}catch(Exception ex){}
			
			AnnotationPostDone annotationPostDone = new AnnotationPostDone();
			MainApplication.eventbus.post(annotationPostDone);
		}
	}
	

	
	/**
	 * Only the first caller posts. postdone is assigned under the same lock as isRunning and
	 * before the server call, so a later caller finds it set and throws.
	 */
	public void fillAndPostWorldannotation(AnnotationPostRQ annotationpostrq) throws IllegalMonitorStateException{		
		synchronized(runningLock){
			if (!isRunning){		
				isRunning = true;
				
				// Unregisters so no further creation results reach this task once posting starts.
				try{MainApplication.eventbus.unregister(this);}catch(Exception ex){}
				
				postdone = new AnnotationPostDone(); 
				postdone.worldAnnotation = annotationpostrq.annotation;				
				WorldAnnotationResponse resp;
				try {
					// isUpdateOfExistingWorldAnnotation picks update over add; either response is
					// stored in postdone.
					if(annotationpostrq.isUpdateOfExistingWorldAnnotation)
						resp = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().updateWorldAnnotion(annotationpostrq.annotation);
					else
						resp = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().addWorldAnnotion(annotationpostrq.annotation);
					postdone.worldAnnotation.isPublished = true;
					postdone.worldAnnotation.isNewPosted = true;
					postdone.worldAnnotationResponse = resp;					
					// a response whose state is FAILED or FAILED_DELAYED marks the post as unsuccessful
					if (postdone.worldAnnotationResponse  != null && postdone.worldAnnotationResponse .state != null && (postdone.worldAnnotationResponse .state.equals(PostingStates.FAILED) || postdone.worldAnnotationResponse .state.equals(PostingStates.FAILED_DELAYED)) )
						postdone.success = false;
					else					
						postdone.success = true;

				} catch (Exception e) {
					//TODO - store locally the postrequest & retry async !
					postdone.success = false;
					// When the server call throws, success stays false, yet the annotation is
					// still marked as newly posted.
					annotationpostrq.annotation.isNewPosted = true;				
				}
				// Releases any thread waiting on runningLock for the result.
				try{runningLock.notifyAll();}catch(Exception ex){}
				return;				
			}else
				try {
					if (postdone == null)
						runningLock.wait();
				} catch (InterruptedException e) {		
					e.printStackTrace();
				}

			// Reached by every caller after the first, once postdone is set.
			throw new IllegalMonitorStateException("post already running");
		}
	}
}
