package com.zalnero.android.placeandlocation.locationscanners;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zalnero.android.placeandlocation.CombinedNetworkLocationScannerConstants;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This listener collects the location-listener updates and emits only strategical updates (eg. move-update, refinement-update)
 * to the appropriate callback (LocationUpdateReeiver). The communication is only done through this interface.
 * This includes also the caching and diff evaluation. And combining the gps and network updates depending on the quality constraints. 
 *
 */
public class FusedFilteringLocationListener implements LocationListener {
	private static long GPS_MIN_TIME_FOR_NEW_UPDATE;
	private static float GPS_MIN_DISTANCE_TILL_UPDATE;
	private static List<Location> LAST_SUBMITTED_GPS_LOCATIONS;
	/**
	 * minimum distance for a movement update
	 */
	private static float MIN_MOVEMENT_DISTANCE = 100f;
	/**
	 * minimum distance for a tiny movement update
	 */
	private static float MIN_TINY_MOVEMENT_DISTANCE = 30f;
	/**
	 * minimum accuracy improvement which leads to the refinement notification 
	 */
	private static float MIN_ACCURACY_REFINEMENT = 3f;
	/**
	 * delay for the emit operation
	 * This delay is used when the accuracy is worse than LOCATIONACCURACY_FINE_TO_COARSE_LIMIT
	 */
	private static int COARSE_EMIT_DELAY=3*1000;
	/**
	 * delay for the emit operation
	 * This delay is used when the accuracy is not worse than LOCATIONACCURACY_FINE_TO_COARSE_LIMIT
	 */
	private static int FINE_EMIT_DELAY = 1000;
	
	LocationUpdateReeiver updatereceiver;
	/**
	 * Timer object for delayed emitting of locations to wait for further defferent location partners
	 * and only emmit at the latest correct time
	 */
	private Timer currentemittimer = null;
	/**
	 * flag with current state of emit-timer wating
	 */
	private Boolean emittimerisrunnung=false;
	private final Object emittimerlock = new Object();
	
	private PersistentLastLocations persistentLastLocations;
	
	public FusedFilteringLocationListener() {
		super();
		persistentLastLocations = new PersistentLastLocations();
	}
	/**
	 * Callback for the filtered location updates
	 * and for the raw gps updates
	 */
	public interface LocationUpdateReeiver {
		
		/**
		 * Implemente this to receive notification on new gps location updates.
		 * This is NOT the refinement update or movement notification.
		 * @param loc
		 * 			The updated location to receive
		 */
		public void receivenewGPSLocation(Location loc);
		
		/**
		 * Implement this for location change notification on movement detection and so on
		 * @param loc 
		 * 			to emit
		 * @param elocationupdatetype
		 * 			movement detection or refinement type enumeration constant
		 */
		public void recieveLocationUpdate(Location loc, ELocationUpdateType elocationupdatetype);
		
		/**
		 * implement this for responsive feedback if needed for version counting and so on
		 */
		public void noChangeLocationChangeNotification();
	}
	
	public void setUpdateReceiver(LocationUpdateReeiver reciever){
		this.updatereceiver=reciever;
	}
	
	/**
	 * get the last best known location from the memory or cache
	 * @return
	 */
	public LastLocation getLastBestKnownLocation(){
		LastLocation lloc = new LastLocation();
		lloc.bestlastknownlocation = persistentLastLocations.getBestlastknownlocation();
		lloc.updateType = persistentLastLocations.getBestlastknownlocationUpdateType();
		return lloc;
	}
	
	/**
	 * Coalesces bursts of updates into one emit. The first update starts a one-shot timer. Updates
	 * arriving before it fires only refresh the cached best location, and the timer emits whatever
	 * is best at that moment. Accuracy is a radius in metres, so a value above the limit (a worse
	 * fix) waits 3000 ms instead of 1000 ms. The best location must be non-null here, which
	 * onLocationChanged ensures by updating it first.
	 */
	private void checkEmitNeeded() {
		synchronized (emittimerlock) {
			if (emittimerisrunnung == false) {
				emittimerisrunnung = true;
				int DELAY = FINE_EMIT_DELAY;
				if(CombinedNetworkLocationScannerConstants.LOCATIONACCURACY_FINE_TO_COARSE_LIMIT<persistentLastLocations.getBestlastknownlocation().getAccuracy())
					DELAY = COARSE_EMIT_DELAY;
				currentemittimer=new Timer();
				currentemittimer.schedule(new TimerTask() {
					@Override
		
					public void run() {
						synchronized (emittimerlock) {
							emitLocationIfNeeded();
							emittimerisrunnung = false;
							currentemittimer.cancel();
						}
					}
				}, DELAY);
			}
		}
	}
	
	public static class LastLocation{
		public Location bestlastknownlocation;
		public ELocationUpdateType updateType;
	}

	/**
	 * Extract location updates and update the cache accordingly.
	 * Its used as callback-listener by the LocationManager for location change notifications
	 */
	public void onLocationChanged(Location location) {
		// Only strictly newer timestamps pass. Equal or older fixes are dropped entirely,
		// including the raw GPS forwarding. Because lastupdate is persisted, fixes older than the
		// stored time are still dropped after a restart.
		if (location.getTime() > persistentLastLocations.getLastupdate()) {
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)&&this.updatereceiver!=null) {
				this.updatereceiver.receivenewGPSLocation(location);
			}
			// The timestamp advances before filtering, so a fix that checkandUpdateBestLocation
			// rejects still blocks later fixes with the same or an older time.
			persistentLastLocations.setLastupdate(location.getTime());
			checkandUpdateBestLocation(location);
			this.checkEmitNeeded();
		}
	}
	
	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Check if the candicate is in the accuracy-circle of the master. If true,
	 * it does not make sense to use the less accurate location.
	 * a null check is included to allow direct filling of null parameters
	 * @param master
	 * @param othercandidate
	 * @return
	 */
	static boolean isInSubarea(Location master, Location othercandidate) {
		boolean insubarea = false;
		if (master != null && othercandidate != null) {
			float distancetoinner = master.distanceTo(othercandidate);
			if (master.getAccuracy() > distancetoinner) {
				insubarea = true;
			}
		}
		return insubarea;
	}

	/**
	 * Fill and update the internal Cache for bestlastknownlocation
	 * @param newLoc
	 */
	private synchronized void checkandUpdateBestLocation(Location newLoc) {
		if (persistentLastLocations.getBestlastknownlocation() == null) {
			// for obvious reasons the first arrived location is the only
			// possible location (initialisation)
			if (newLoc != null) {
				persistentLastLocations.setBestlastknownlocation(newLoc);
			}
		} else if (isInSubarea(persistentLastLocations.getBestlastknownlocation(), newLoc)) {
			// no need for more computations
			// just overwrite
			if (!(persistentLastLocations.getBestlastknownlocation().getAccuracy() < newLoc.getAccuracy()))
				persistentLastLocations.setBestlastknownlocation(newLoc);
		} else if (isInSubarea(newLoc, persistentLastLocations.getBestlastknownlocation())) {
			// When the best is a GPS fix, this branch leaves it unchanged whatever the new
			// provider.
			if (!(persistentLastLocations.getBestlastknownlocation().getAccuracy() < newLoc.getAccuracy()))
				// accept newLoc because of at least as good as lastbestlocation
				// and no need for further computatios because of full
				// dependancy, this test saves a lot of cpu-use and code length
				if (!persistentLastLocations.getBestlastknownlocation().getProvider().equals(LocationManager.GPS_PROVIDER)) {
					persistentLastLocations.setBestlastknownlocation(newLoc);
				} else {
					String newProv = newLoc.getProvider();
					if (newProv == null)
						newProv = "";
					if (!newProv.equals(LocationManager.GPS_PROVIDER)) {
						// last provider was gps and new provider is not,
						// the gps location is kept
						if (persistentLastLocations.getBestlastknownlocation().distanceTo(newLoc) > 400f
								&&
								Math.abs(persistentLastLocations.getBestlastknownlocation().getTime() - System.currentTimeMillis()) < 300000L) {
							// we assume that the position does not change that
							// quiker and assume some computation errors
						}
					}
				}
		} else {
			if (persistentLastLocations.getBestlastknownlocation().getProvider().equals(LocationManager.GPS_PROVIDER)) {
				String newProv = newLoc.getProvider();
				if (newProv == null)
					newProv = "";
				if (!newProv.equals(LocationManager.GPS_PROVIDER)) {
					// last provider was gps and new provider is not and we
					// assume no further computation needed because of good
					// lastKnownLocation optimum
					if (persistentLastLocations.getBestlastknownlocation().distanceTo(newLoc)>4000f&&Math.abs(persistentLastLocations.getBestlastknownlocation().getTime()-System.currentTimeMillis())<180000L)
					{
						//we assume that the position does not change that quiker and assume some computation errors
						return;
					}
				}
			}
			//otherwise accept the new Location update
			persistentLastLocations.setBestlastknownlocation(newLoc);
		}

	}

	/**
	 * Operation that evaluates if emit of location listener is needed and if so the appropriate item is emitted to the previously registered listener-object
	 */
    private synchronized void emitLocationIfNeeded() {
		Location currentloc = persistentLastLocations.getBestlastknownlocation();
		Location lastemmitedloc = persistentLastLocations.getLastemmitedlocation();
		if (persistentLastLocations.getLastemmitedlocation() == null) {
			emitLocation(persistentLastLocations.getBestlastknownlocation(), ELocationUpdateType.INITIAL);
			persistentLastLocations.setBestlastknownlocationUpdateType(ELocationUpdateType.INITIAL);
		} else if (FusedFilteringLocationListener.isInSubarea(lastemmitedloc, currentloc)) {
			//possible improvement of position or only cached value
			if (lastemmitedloc.getAccuracy()-FusedFilteringLocationListener.MIN_ACCURACY_REFINEMENT>currentloc.getAccuracy()) {
				//refinement improvement
				persistentLastLocations.setBestlastknownlocationUpdateType(ELocationUpdateType.REFINEMENT);
				emitLocation(persistentLastLocations.getBestlastknownlocation(), ELocationUpdateType.REFINEMENT);
			} else if (this.updatereceiver!=null) {
				updatereceiver.noChangeLocationChangeNotification();
			}
		} else {
			if ((MIN_TINY_MOVEMENT_DISTANCE < lastemmitedloc.distanceTo(currentloc)) && (MIN_MOVEMENT_DISTANCE > lastemmitedloc.distanceTo(currentloc))) {
				//we indicate appropriately so that the update always contains the latest info
				lastemmitedloc.distanceTo(currentloc);
				persistentLastLocations.setBestlastknownlocationUpdateType(ELocationUpdateType.TINY_MOVEMENT);
				emitLocation(persistentLastLocations.getBestlastknownlocation(), ELocationUpdateType.TINY_MOVEMENT);
			} else if ((MIN_MOVEMENT_DISTANCE <= lastemmitedloc.distanceTo(currentloc))) {
				//we indicate appropriately so that the update always contains the latest info
				//can be also laregemovement but this is handled after submit
				if (lastemmitedloc.distanceTo(currentloc)>300f) {
					// The stored type becomes LARGE_MOVEMENT above 300 m, while the emitted type
					// below is always MOVEMENT.
					persistentLastLocations.setBestlastknownlocationUpdateType(ELocationUpdateType.LARGE_MOVEMENT);
				} else {
					persistentLastLocations.setBestlastknownlocationUpdateType(ELocationUpdateType.MOVEMENT);
				}
				emitLocation(persistentLastLocations.getBestlastknownlocation(), ELocationUpdateType.MOVEMENT);
			}
		}

	}
    /**
     * emit the new location to the LocationUpdateReeicever if specified
     * @param loc
     * @param updateType
     */
    private void emitLocation(Location loc, ELocationUpdateType updateType) {
    	// The last emitted location changes only when a receiver is set. Without one, later
    	// comparisons keep using the older emitted location, although callers have already stored
    	// the update type.
    	if (this.updatereceiver!=null) {
    		this.updatereceiver.recieveLocationUpdate(loc, updateType);
        	persistentLastLocations.setLastemmitedlocation(loc);
		}
	}
    
    /**
     * get timestamp of last Location update either from location manager callback or from the cache 
     * @return
     */
    public long getLastupdatetime(){
    	return persistentLastLocations.getLastupdatetime();
    }

}
