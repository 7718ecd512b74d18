/*
 * Caches several Location values, an update type and the last update time in memory, and mirrors
 * each one into the service's shared preferences. Each getter loads lazily: while its field is
 * null (zero for the time) it rereads the preference and rebuilds the value. Each setter writes
 * and commits the preference before setting the field. The constructor seeds the store once from
 * the platform's last known network, GPS and passive fixes, guarded by a preference flag.
 */
package com.zalnero.android.placeandlocation.locationscanners;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.android.utils.ObjectSerializer;
import com.zalnero.android.utils.ParcelableUtil;

/**
 * 
 * Helper class that caches the last locations in memory
 * and keeps them in the private preferences
 *
 */
class PersistentLastLocations {
	/**
	 * Null means "not loaded yet", so the getter falls back to the stored preference.
	 */
	Location bestlastknownlocation;
	ELocationUpdateType bestlastknownlocationUpdateType;
	
	public Location getBestlastknownlocation() {
		if (bestlastknownlocation==null) {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				// The preference holds a marshalled Parcel string that Location.CREATOR rebuilds.
				// If the key is missing or unreadable, the exception is printed and the field
				// stays null, so the next call tries again.
				bestlastknownlocation =Location.CREATOR.createFromParcel( ParcelableUtil.unmarshall(prefs.getString(bestlastknownlocationString,null)));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bestlastknownlocation;
	}

	/**
	 * commit() writes synchronously. The in-memory field is set afterwards even if writing failed,
	 * so memory and preferences can then differ until the next successful set.
	 */
	public void setBestlastknownlocation(Location bestlastknownlocation) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(bestlastknownlocationString, ParcelableUtil.marshallString(bestlastknownlocation));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.bestlastknownlocation = bestlastknownlocation;
	}

	public ELocationUpdateType getBestlastknownlocationUpdateType() 
	{
		if (bestlastknownlocationUpdateType==null) {
			SharedPreferences appSharedPrefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				// The update type is stored through ObjectSerializer rather than as a Parcel. A
				// failure leaves it null and the next call rereads.
				bestlastknownlocationUpdateType = (ELocationUpdateType)ObjectSerializer.deserialize(appSharedPrefs.getString(bestlastknownlocationUpdateTypeString,null));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bestlastknownlocationUpdateType;
	}

	public void setBestlastknownlocationUpdateType(ELocationUpdateType bestlastknownlocationUpdateType) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();			  
			SharedPreferences.Editor editor = prefs.edit();		
			editor.putString(bestlastknownlocationUpdateTypeString, ObjectSerializer.serialize(bestlastknownlocationUpdateType));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.bestlastknownlocationUpdateType=bestlastknownlocationUpdateType;
	}

	Location lastwifilocation;
	
	public Location getLastwifilocation() {
		if (lastwifilocation==null) {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				lastwifilocation =Location.CREATOR.createFromParcel( ParcelableUtil.unmarshall(prefs.getString(lastwifilocationString,null)));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lastwifilocation;
	}

	public void setLastwifilocation(Location lastwifilocation) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(lastwifilocationString, ParcelableUtil.marshallString(lastwifilocation));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.lastwifilocation = lastwifilocation;
	}
	
	Location lastgpslocation;

	public Location getLastgpslocation() {
		if (lastgpslocation==null) {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				lastgpslocation =Location.CREATOR.createFromParcel( ParcelableUtil.unmarshall(prefs.getString(lastgpslocationString,null)));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lastgpslocation;
	}

	public void setLastgpslocation(Location lastgpslocation) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(lastgpslocationString, ParcelableUtil.marshallString(lastgpslocation));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.lastgpslocation = lastgpslocation;
	}
	
	Location lastnetworklocation;


	public Location getLastnetworklocation() {
		if (lastnetworklocation==null) {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				lastnetworklocation =Location.CREATOR.createFromParcel( ParcelableUtil.unmarshall(prefs.getString(lastnetworklocationString,null)));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lastnetworklocation;
	}

	public void setLastnetworklocation(Location lastnetworklocation) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(lastnetworklocationString, ParcelableUtil.marshallString(lastnetworklocation));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.lastnetworklocation = lastnetworklocation;
	}
	

	
	Location userselectedlocation;

	public Location getUserselectedlocation() {
		if (userselectedlocation==null) {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				userselectedlocation =Location.CREATOR.createFromParcel( ParcelableUtil.unmarshall(prefs.getString(userselectedlocationString,null)));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userselectedlocation;
	}

	public void setUserselectedlocation(Location userselectedlocation) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(userselectedlocationString, ParcelableUtil.marshallString(userselectedlocation));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.userselectedlocation = userselectedlocation;
	}
	Location lastemmitedlocation;


	public Location getLastemmitedlocation() {
		if (lastemmitedlocation==null) {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				lastemmitedlocation =Location.CREATOR.createFromParcel( ParcelableUtil.unmarshall(prefs.getString(lastemmitedlocationString,null)));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lastemmitedlocation;
	}

	public void setLastemmitedlocation(Location lastemmitedlocation) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(lastemmitedlocationString, ParcelableUtil.marshallString(lastemmitedlocation));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.lastemmitedlocation = lastemmitedlocation;
	}

	/**
	 * Zero doubles as "not loaded". A stored value of 0 or a missing key (getLong's default is 0)
	 * therefore makes every call read the preferences again.
	 */
	long lastupdate;
	
	/**
	 * return the timestamp of the last update
	 * @return
	 */
	public long getLastupdatetime()
	{
		return getLastupdate();
	}

	public long getLastupdate() {
		if (lastupdate==0) {
			SharedPreferences appSharedPrefs = RevealPlaceAndLocationService.getSharedPreferences();
			try {
				lastupdate = appSharedPrefs.getLong(lastupdateString, 0);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lastupdate;
	}

	public void setLastupdate(long lastupdate) {
		try {
			SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(lastupdateString, lastupdate);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.lastupdate = lastupdate;
	}

	/**
	 * These strings are the preference keys. Renaming one leaves previously stored values
	 * unreachable and, for isInit, makes the constructor seed again.
	 */
	public static final String   isInit                   = "initDone";
	public static final String   bestlastknownlocationString = "bestlastknownlocation";
	public static final String   bestlastknownlocationUpdateTypeString = "bestlastknownlocationUpdateType";
	public static final String   lastupdateString              ="lastupdate";
	public static final String   lastgpslocationString              ="lastgpslocation";
	public static final String   lastnetworklocationString              ="lastnetworklocation";
	public static final String   lastwifilocationString              ="lastwifilocation";
	public static final String   userselectedlocationString              ="userselectedlocation";
	public static final String   lastemmitedlocationString              ="lastemmitedlocation";

	
	public PersistentLastLocations() {
		super();
		SharedPreferences prefs = RevealPlaceAndLocationService.getSharedPreferences();
		try
	    {
			// The flag defaults to true, so seeding runs on the first construction and whenever
			// the flag is absent. It is cleared only at the end of the try block: an exception
			// earlier (for example from the location service) leaves it set and seeding retries
			// next time.
			boolean b = prefs.getBoolean(isInit, true);		    
			if (b)
			{
				// first start: fill the cache from the last known locations of the providers
				LocationManager locationManager = (LocationManager) RevealPlaceAndLocationService.thisclass.getSystemService(Context.LOCATION_SERVICE);
				Location locnetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location locgps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location locpass = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				// The network fix is applied first and becomes the best location, with its time as
				// the last update time.
				if (locnetwork!=null){
					setLastnetworklocation(locnetwork);
					setLastupdate(locnetwork.getTime());
					setBestlastknownlocationUpdateType(ELocationUpdateType.CACHED);
					setBestlastknownlocation(getLastnetworklocation());
					setLastupdate(getBestlastknownlocation().getTime());

					
				}
				if(locgps!=null)
				{
					// A GPS fix replaces the current best if there is none, if it lies inside the
					// best's accuracy circle, or if it is newer. Example: best accuracy 50 m and
					// the GPS fix 30 m away gives 50 > 30, so it replaces even when older; 80 m
					// away and older keeps the network fix.
					if ((getBestlastknownlocation()==null)||FusedFilteringLocationListener.isInSubarea(getBestlastknownlocation(), locgps)||locgps.getTime()>getBestlastknownlocation().getTime())
					{
						setBestlastknownlocation(locgps);
					}
					setLastgpslocation(locgps);
					// The type and last update time are set whether or not the GPS fix replaced
					// the best one.
					setBestlastknownlocationUpdateType(ELocationUpdateType.CACHED);
					setLastupdate(getBestlastknownlocation().getTime());
				}
				if (locpass!=null)
				{
					// The passive fix uses the same three tests, but the type and time change only
					// when it wins.
					if ((getBestlastknownlocation()==null)||FusedFilteringLocationListener.isInSubarea(getBestlastknownlocation(), locpass)||locpass.getTime()>getBestlastknownlocation().getTime())
					{
						setBestlastknownlocation(locpass);
						setLastupdate(getBestlastknownlocation().getTime());
						setBestlastknownlocationUpdateType(ELocationUpdateType.CACHED);
					}
				}
				// Marking the seeded best as already emitted means
				// FusedFilteringLocationListener.emitLocationIfNeeded finds a non-null last
				// emitted location. It then compares against it instead of taking its INITIAL
				// branch.
				setLastemmitedlocation(getBestlastknownlocation());

				SharedPreferences.Editor editor = prefs.edit();		
				editor.putBoolean(isInit, false);
				editor.commit();

			}
			
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
