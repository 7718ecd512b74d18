/*
 * Turns location updates into nearby-place lists and a selected place, and records places the user
 * picks or creates. receiveLocationUpdate compares each update with the previous one and with the
 * location where places were last loaded, and so decides whether to force a new server search. It
 * then schedules one task on the shared scheduler that queries, sorts and filters places, informs
 * the listener and notification center, chooses a place and posts PlaceUpdateFinished. Most state
 * is static and shared between that task, onScreenON, placeSelectedByUser and newPlaceCreation.
 * The single instance created by getOrCreatePlaceRetrieverAndSelector also starts a startup task
 * that waits for a first location.
 */
package com.zalnero.android.placeandlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.PlaceCreationResult;
import com.zalnero.android.placeandlocation.events.PlaceUpdateFinished;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.android.placeandlocation.events.RQPlaceNewcreation;
import com.zalnero.android.placeandlocation.events.RQPlaceUsedbyUser;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.android.placeandlocation.physicalweb.NearPlacesNotificationCenter;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;
import com.zalnero.placeandlocation.place.EFuzzyPlaceDistance;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.NearPlaces;
import com.zalnero.placeandlocation.place.PlaceEntity;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationResponse;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsed;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsedResponse;
import com.zalnero.placeandlocation.place.PlaceQuery;
import com.zalnero.placeandlocation.place.utils.DistanceUtils;

import java.net.ConnectException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.RestClientException;

/**
 * Class that implements identification, creation and retrieval of nearby places and happenings.
 * It can be called to conveniently schedule place/happening updates after location updates.
 */
public class PlaceRetrieverAndSelector  implements CombinedNetworkLocationScanner.LocationUpdateEventListener {
	private boolean backgroundmode=false;
	
	
	/**
	 * Single instance used by onScreenON; that method does nothing until
	 * getOrCreatePlaceRetrieverAndSelector has set this.
	 */
	private static PlaceRetrieverAndSelector thisobject;
	/**
	 * Only the call that creates the instance also schedules initUpdateTask, five seconds later;
	 * later calls just return the same object.
	 */
	public static PlaceRetrieverAndSelector getOrCreatePlaceRetrieverAndSelector(){
        if(thisobject==null) {
            thisobject = new PlaceRetrieverAndSelector();
            thisobject.scheduleUpdate();
        }
        return thisobject;
        
    }
	
	/**
	 * Callbacks run on the scheduler thread for automatic updates, and on the caller's thread for
	 * placeSelectedByUser and newPlaceCreation.
	 */
	public interface PlaceListener{
		public void nearPlacesAround(PlacesNearby p);
		public void placeSelected(SelectedPlaceSuggestionsEvent p);
		public void placeOfHappeningCreationDone(PlaceCreationResult p);
	}
	//internal data
	private static boolean locationupdaterecived=false;
	/**
	 * Newest update received. The scheduled task reads this instead of the update that scheduled
	 * it, so if several updates come before it runs, the query uses the latest.
	 */
	private static LocationUpdate lastlocationupdate;
	/**
	 * Anchor point for movement checks: it moves only when a requery is forced by distance or on
	 * the first update.
	 */
	private static LocationUpdate lastlocationupdatewhenplacesgotloaded;
	static long lastplaceselected;
	/**
	 * Cleared whenever places are fetched again, then replaced by the computed suggestion, a user
	 * choice, or the not-found placeholder after a failure.
	 */
	public static SelectedPlaceSuggestionsEvent lastselectedplace;
	private static PlaceListener listener; 
	/**
	 * Cached server result. It is reused when no requery is forced, and user-selected or newly
	 * created places are added to it.
	 */
	private static NearPlaces places = null;
	private static PlacesNearby placesNearby;
	
	/**
	 * Starts true, so the first update forces a search. It is set again after a server failure, an
	 * exception in the task, or a forced requery put off while the screen is off. It is cleared
	 * when a forced requery goes ahead.
	 */
	private static boolean requeryscheduled = true;
	
	/**
	 * Guard that merges bursts of updates into one pending task. It is per instance, while the
	 * data the task uses is static.
	 */
	protected boolean placeupdatelareadyscheduled=false;
	
	public PlaceRetrieverAndSelector(){
		
	}
	
	public void setBackgroundMode(boolean background){
		backgroundmode=background;
	}
	
	public void setEventListener(PlaceListener listener2){
		PlaceRetrieverAndSelector.listener = listener2;
	}
	
	locationUpdateRetry initUpdateTask = new locationUpdateRetry();
	
	public void scheduleUpdate(){
		MainApplication.scheduler.schedule(initUpdateTask, 5, TimeUnit.SECONDS);
	}
	
	
	/**
	 * Re-delivers the last location update when the screen turns on and a place requery is pending.
	 */
	public static void onScreenON(){
		// Replays the stored update only while a requery is pending, so a search put off while the
		// screen was off runs as soon as it turns on.
		if(thisobject!=null && lastlocationupdate!=null && requeryscheduled){ //last location update available so just call receive location update as if new location recieved
			thisobject.receiveLocationUpdate(lastlocationupdate);
		}
	}
	

	//call when new location update comes in.
	@Override
	@SuppressLint("NewApi")
	public void receiveLocationUpdate(LocationUpdate lu) {
		
		
		BluetoothBeaconScanResult old = null;
		BluetoothBeaconScanResult current = null;
		boolean force=false;
		
		if(lu!= null && lu.location != null && lu.location.currentlocation != null &&  lu.location.currentlocation.bluetoothInformation!=null)
			current =lu.location.currentlocation.bluetoothInformation;
		if(lastlocationupdate!= null && lastlocationupdate.location != null && lastlocationupdate.location.currentlocation != null &&  lastlocationupdate.location.currentlocation.bluetoothInformation!=null)
		old = lastlocationupdate.location.currentlocation.bluetoothInformation;
		
		
		// The old beacon data must be read before lastlocationupdate is replaced further down, so
		// the movement type compares this update with the previous one.
		lu.location.bluetoothMovementType = BluetoothBeaconScanResult.computeMovementType(old,current);
		// Beacon count, used only in the development log line.
		int iterations=0;
		if( lu.location.currentlocation.bluetoothInformation!=null && lu.location.currentlocation.bluetoothInformation.beaconsAroundMe!=null)
		iterations=lu.location.currentlocation.bluetoothInformation.beaconsAroundMe.size();
		
		try{
		// Any bluetooth movement other than REFINEMENT forces a requery. Otherwise movement from
		// the anchor decides: with the anchor 250 m away and a limit of 200, force is set and the
		// anchor moves to lu; at 150 m nothing changes.
		if(lu.location.bluetoothMovementType != null && lu.location.bluetoothMovementType.equals(BluetoothBeaconScanResult.EBluetoothMovementType.REFINEMENT)==false){
			force=true;
		}else if(lastlocationupdatewhenplacesgotloaded != null && lu.location.getTotalUpdateType().equals(ELocationUpdateType.REFINEMENT) ){
			if( lu.location.currentlocation.getBestPoint().distanceTo(lastlocationupdatewhenplacesgotloaded.location.currentlocation.getBestPoint())  > PlaceRetrieverAndSelectorConstants.MIN_RANGE_FOR_PLACE_SUGGESTIONS){
						lastlocationupdatewhenplacesgotloaded=lu;
						force=true;
			}
		}else if(lastlocationupdatewhenplacesgotloaded != null && lu.location.getTotalUpdateType().equals(ELocationUpdateType.REFINEMENT)==false ){
		if( lu.location.currentlocation.getBestPoint().distanceTo(lastlocationupdatewhenplacesgotloaded.location.currentlocation.getBestPoint())  > PlaceRetrieverAndSelectorConstants.MIN_RANGE_FOR_PLACE_SUGGESTIONS){
			lastlocationupdatewhenplacesgotloaded=lu;
			force=true;
		}
		}
		
		// First update ever: no anchor exists yet, so it is set and a search is forced.
		if(lastlocationupdatewhenplacesgotloaded == null){
			force=true;
			lastlocationupdatewhenplacesgotloaded=lu;
		}
		}catch(Exception e){
			// Any failure while deciding, such as missing location data, errs toward a fresh
			// search.
			force=true;
		}

		
		// True when the device is interactive on API 20 and up, or the screen is on for older
		// versions.
		boolean isbackgroundordevice=false;
		PowerManager powerManager = (PowerManager) MainApplication.getAppContext().getSystemService( Context.POWER_SERVICE );
		if(  (Build.VERSION.SDK_INT >= 20 && powerManager.isInteractive()) ||   ( Build.VERSION.SDK_INT < 20 && powerManager.isScreenOn() )  ) {
			isbackgroundordevice=true;
			//screen is on
		}
		
		if(requeryscheduled)
			force=true; //place refresh is manually scheduled
		
		if(Constants.isdevversion)
		Log.i("Beacon", lu.location.bluetoothMovementType + " "+ iterations +" "+force);
		
		// With the screen off, a forced search is put off by keeping requeryscheduled true. It
		// then runs on the next update or when onScreenON replays the last one.
		if(isbackgroundordevice == false && force==true){
			force=false;
			requeryscheduled=true;
		}
		
		if(force)
			requeryscheduled=false;
		
			// Final copy of the decision taken at scheduling time, for use by the anonymous task.
			final boolean forcerequery = force;
			
		locationupdaterecived=true;
		lastlocationupdate=lu;
		
		// Only one task is queued at a time; updates that arrive meanwhile just refresh
		// lastlocationupdate. The delay is LOCATION_OR_WIFI_CHANGE_PLACE_UPDATE_DELAY, in
		// milliseconds.
		if(placeupdatelareadyscheduled==false){
			placeupdatelareadyscheduled=true;	
		MainApplication.scheduler.schedule(new Runnable() {
			
			@Override
			public void run() {
				// Cleared first, so updates arriving while this task runs can schedule another
				// task.
				placeupdatelareadyscheduled=false;
				
				try{
					//build query
					PlaceQuery query = new PlaceQuery();
                    query.lnscompatibility=Constants.lnsclientcompatibility;
					query.currentLocation = lastlocationupdate.location.currentlocation;
					
					// Search radius is at least twice the minimum range. Accuracy 50 gives 400,
					// while accuracy 350 gives 350.
					if(query.currentLocation.getAccuracy()<PlaceRetrieverAndSelectorConstants.MIN_RANGE_FOR_PLACE_SUGGESTIONS)
						query.radius=PlaceRetrieverAndSelectorConstants.MIN_RANGE_FOR_PLACE_SUGGESTIONS*2;
					else
						query.radius=query.currentLocation.getAccuracy();
				
				
					// The server is called only with no cache or a forced requery. A reported
					// failure keeps the result but marks a requery for the next update. Clearing
					// the selection makes it be computed again.
					if(places == null || forcerequery){	
					places = AndroidZalneroAPIHelper.getRevealAPI().getPlacesAPI().searchNearPlaces(query);
						if(places.failureOccurred)
							requeryscheduled=true;
					
					lastselectedplace=null;
					}
					//recompute and update the current User place situation.
					
					placesNearby = new PlacesNearby();
					// An empty result goes through the catch path, so listeners get the not-found
					// placeholder.
					if(places == null || places.nearPlaces == null || places.nearPlaces.size()==0)
						throw new NullPointerException("no places");
					
					
					//sort
					Collections.sort(places.nearPlaces, new DistanceUtils.PlaceVortexDistanceComparator(query.currentLocation));
					// The sort changes the cached list itself, so later runs that reuse the cache
					// see it sorted by distance.
					placesNearby.nearPlaces= places.nearPlaces;
					
					
					//clean some places before rendering
					final PlacesNearby cleanplaces = new PlacesNearby();
					// cleanplaces collects every place that passes a geo, bluetooth or wifi check,
					// for the notification. This second list keeps only geo-passing places with an
					// accepted or null scope, and it alone is used for selection.
					final PlacesNearby cleanplacejusteventspagesworkflowandstappz = new PlacesNearby();
					
					for(PlaceEntity pe : placesNearby.nearPlaces){
						try{
						// A geo distance that is not positive, or an exception here, falls through
						// to the signal checks. Places passing only on bluetooth or wifi never
						// become selectable.
						if(pe.locationAggregate.shortestDistanceBasedOngeoPoints(query.currentLocation)>0){
							//places with a geo point distance pass; only some application scopes are passed on as selectable places
							if( (pe.applicationScope==null || pe.applicationScope.equals(PlaceEntity.applicationScope_osm_page) || pe.applicationScope.equals(PlaceEntity.applicationScope_unknown) || pe.applicationScope.equals(PlaceEntity.applicationScope_professional_service) || pe.applicationScope.equals(PlaceEntity.applicationScope_Publictransport))){
								cleanplacejusteventspagesworkflowandstappz.nearPlaces.add(pe);
							}
							cleanplaces.nearPlaces.add(pe);
							continue;
						}}catch(Exception e){};
						try{
						if(pe.locationAggregate.bluetoothSimilaritySignature(query.currentLocation)>0){
							cleanplaces.nearPlaces.add(pe); //let it pass on bluetooth similarity
							continue;
						}
						if(pe.locationAggregate.wifiSimilaritySignature(query.currentLocation)>0){
							cleanplaces.nearPlaces.add(pe); //let it pass on wifi similarity
						}}catch(Exception e){};
					}
					
					NearPlacesNotificationCenter.showPlaces(cleanplaces,query.currentLocation);
					
					//select
					if(listener!=null && cleanplacejusteventspagesworkflowandstappz.nearPlaces!=null && cleanplacejusteventspagesworkflowandstappz.nearPlaces.size()!=0){
						//update the application pages
						listener.nearPlacesAround(cleanplacejusteventspagesworkflowandstappz);
						
						boolean revalidatecurrentplace=true;
						// A previous selection is kept if it still appears in the selectable list
						// and the requery was not forced; otherwise a new best suggestion is
						// computed.
						if(lastselectedplace!=null && lastselectedplace.selectedplace!=null && !forcerequery){
						for(PlaceEntity p : cleanplacejusteventspagesworkflowandstappz.nearPlaces){
							if(lastselectedplace.selectedplace.equals(p)){
								revalidatecurrentplace=false;
								break;	
							}
						}
						}
						
						if(revalidatecurrentplace){
							SelectedPlaceSuggestionsEvent placesuggestions = ClientPlaceDeterminationStrategy
						.computeBestSuggestPlaces(lastlocationupdate.location.currentlocation, cleanplacejusteventspagesworkflowandstappz); 
				           lastselectedplace = placesuggestions;
						}
						
						
			               if(lastselectedplace!=null){
			            	    listener.placeSelected(lastselectedplace); //place selected delivered.
			               }
			            placeupdatelareadyscheduled=false;   
			            // On this path PlaceUpdateFinished is posted through the executor and the
			            // method returns, skipping the direct post below.
			            MainApplication.getExecutor().execute(new Runnable() {
							
							@Override
							public void run() {
								MainApplication.eventbus.post(new PlaceUpdateFinished() );
							}
						});
			               return;
					}else if(listener!=null && cleanplaces.nearPlaces!=null){
						listener.nearPlacesAround(cleanplacejusteventspagesworkflowandstappz);
					}
					MainApplication.eventbus.post(new PlaceUpdateFinished() );
					
				}catch(Exception e){
					// Any exception, including network errors and "no places", resets the nearby
					// list and marks a requery. It also publishes the default not-found place,
					// with the exception attached, as the selection.
					e.printStackTrace(); //potentially catching runtime exception from network server remote call
					 PlaceRetrieverAndSelector.requeryscheduled=true;
					PlaceUpdateFinished puf = new PlaceUpdateFinished();
					
					
					 placesNearby = new PlacesNearby(); //reset
					//update listeners
					if(listener!=null)
					 listener.nearPlacesAround(placesNearby);
					
					SelectedPlaceSuggestionsEvent placesuggestions = new SelectedPlaceSuggestionsEvent(EFuzzyPlaceDistance.NA,EPlaceOrHappeningSelectionType.AUTO_SELECTED_BY_APPLICATION,Constants.defaultNotFoundPlace);
					placesuggestions.e=e;
					PlaceRetrieverAndSelector.lastselectedplace = placesuggestions;
					if(listener!=null)
				    listener.placeSelected(placesuggestions);
				
					placeupdatelareadyscheduled=false;   
		            MainApplication.eventbus.post(puf);
				}
			}
		}, PlaceRetrieverAndSelectorConstants.LOCATION_OR_WIFI_CHANGE_PLACE_UPDATE_DELAY, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Startup task: while no update has arrived, it asks for the best last location. Whenever one
	 * is returned, it checks again 15 seconds later. It stops once an update has been received or
	 * no location is returned.
	 */
	private class locationUpdateRetry implements Runnable {
		boolean isretry = false;
		public locationUpdateRetry(){
			
		}
		
		public locationUpdateRetry(boolean retry){
			isretry=retry;
		}
		
		@Override
		public void run() {
			if(locationupdaterecived==false){
				LocationUpdate currentlastlocation = RevealPlaceAndLocationService.getorRequestBestLastLocation();
				if(currentlastlocation != null && (currentlastlocation != null || (isretry==false && currentlastlocation.location.wifiAndCellDataIndicateOutdatedGeoPoint()==true) ) ){
				MainApplication.scheduler.schedule(new locationUpdateRetry(true),15,TimeUnit.SECONDS);
				return;
				}
			}
		}
	};
	
	/** 
	 * Possible null result after startup.
	 * After each location update a place will be selected automatically based on the configured heuristics.
	 * While new places are being retrieved this returns null until a place is selected.
	 * @return the last automatically selected place suggestions
	 */
	public SelectedPlaceSuggestionsEvent getLastAutoSelectedPlaces(){
		// Same static value that the update task and the selection methods write.
		return lastselectedplace;
	}
	
	/**
	 * Full sorted result of the last successful update, or an empty list after a failure; null
	 * before the first task runs.
	 */
	public static PlacesNearby getLatestNearestPlaces(){
		return placesNearby;
	}

	
	/**
	 * Selects the place chosen by the user and reports user selections to the server.
	 * @param pr the user's place selection
	 * @throws ConnectException 
	 */
	public static void placeSelectedByUser(RQPlaceUsedbyUser pr) throws ConnectException{

		// Automatic selections get a fuzzy distance from the last known location; user selections
		// are marked AT_APPROVED.
		SelectedPlaceSuggestionsEvent placesuggestions;
		
		if(pr.selectionKind.equals(EPlaceOrHappeningSelectionType.AUTO_SELECTED_BY_APPLICATION) || pr.selectionKind.equals(EPlaceOrHappeningSelectionType.AUTO_SELECTED_BY_POSTING)){
			 placesuggestions = new SelectedPlaceSuggestionsEvent(DistanceUtils.getFuzzydistanceToPlace(pr.place,lastlocationupdate.location.currentlocation),pr.selectionKind,pr.place);
		}else{
			 placesuggestions = new SelectedPlaceSuggestionsEvent(EFuzzyPlaceDistance.AT_APPROVED,pr.selectionKind,pr.place);
		}
		
		 //ensure place is in place list.
		 if(places == null || places.nearPlaces==null)
			 places = new NearPlaces();
		
		// Adds the chosen place to the cache, so later updates that reuse the cache can still find
		// it.
		if(placesuggestions.selectedplace!=null && !places.nearPlaces.contains(placesuggestions.selectedplace))
		 places.nearPlaces.add(placesuggestions.selectedplace);
		 
		
		lastselectedplace = placesuggestions;
		listener.placeSelected(placesuggestions);
		
		// Only user-made selections are reported to the server. If the server answers with a
		// superset place, that place replaces the selection and the listener is told a second
		// time.
		if(pr.selectionKind.equals(EPlaceOrHappeningSelectionType.AUTO_SELECTED_BY_POSTING) == false && pr.selectionKind.equals(EPlaceOrHappeningSelectionType.AUTO_SELECTED_BY_APPLICATION) == false){
		PlaceOrHappeningUsed her = new PlaceOrHappeningUsed();
		her.placeGuid=pr.place.guid;
		her.currentUserLocation=pr.currentlocation;
		her.placeSelectionType=pr.selectionKind;
		PlaceOrHappeningUsedResponse usedplaceupdate = AndroidZalneroAPIHelper.getRevealAPI().getPlacesAPI().postPlaceUsed(her);
		if(usedplaceupdate.superset!=null){
			placesuggestions = new SelectedPlaceSuggestionsEvent(EFuzzyPlaceDistance.AT_APPROVED,pr.selectionKind,usedplaceupdate.superset);
			lastselectedplace = placesuggestions;
			listener.placeSelected(placesuggestions);
		}
		}
		
	}


	/**
	 * Selects the place of the creation request and sends the creation request to the server.
	 * @param pcreation the place creation request
	 * @throws ConnectException 
	 */
	public static void newPlaceCreation(RQPlaceNewcreation pcreation) throws ConnectException {
		try{
			// The place in the request is selected and cached before the server call, so the
			// listener sees it straight away.
			SelectedPlaceSuggestionsEvent placesuggestions = new SelectedPlaceSuggestionsEvent(EFuzzyPlaceDistance.AT_APPROVED,EPlaceOrHappeningSelectionType.USER_SELECTED_BY_POSTING,pcreation.request.getPlaceEntityForRequest());
			lastselectedplace = placesuggestions;
			 //ensure place is in place list.
			 if(places == null || places.nearPlaces==null)
				 places = new NearPlaces();
			
			if(placesuggestions.selectedplace!=null && !places.nearPlaces.contains(placesuggestions.selectedplace))
			 places.nearPlaces.add(placesuggestions.selectedplace);
			
			if(listener != null)
			listener.placeSelected(placesuggestions);
			
			
			
        PlaceOrHappeningCreationRequest pc = pcreation.request;
        // The listener gets the server response as a creation result.
        PlaceOrHappeningCreationResponse penddingorresolvedplace = AndroidZalneroAPIHelper.getRevealAPI().getPlacesAPI().createPlace(pc);
		
        if(listener != null)
			listener.placeOfHappeningCreationDone(new PlaceCreationResult(penddingorresolvedplace));
        
        //if pending or not
        if(penddingorresolvedplace.success && penddingorresolvedplace.entity != null){
        	boolean isPending = penddingorresolvedplace.entity.isPending;
        }
        
		
		}catch(RestClientException e){
			// Client errors and null values lead to a result built from the original request, with
			// the exception attached. Other exceptions are not caught here.
			PlaceCreationResult pcr = new PlaceCreationResult(pcreation);
			pcr.e = e;
			if(listener != null)
				listener.placeOfHappeningCreationDone(pcr);
		}catch(NullPointerException e){
			PlaceCreationResult pcr = new PlaceCreationResult(pcreation);
			pcr.e = e;
			if(listener != null)
				listener.placeOfHappeningCreationDone(pcr);
		}
		
	}
	




	
}
