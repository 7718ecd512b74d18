package com.zalnero.android.placeandlocation.locationscanners;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;

import java.util.concurrent.TimeUnit;

import org.geojson.geometry.Point;

/**
 * A Clientside locationscanner result.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClientLocationScanResult {
	/**
	 * Starts as an empty location. The field is public and may be replaced, which is why isActual
	 * also checks it for null.
	 */
	public ExtendedLocation currentlocation = new ExtendedLocation();
	public ELocationUpdateType wifiInformationUpdateType;
	public ELocationUpdateType cellInformationUpdateType;
	public ELocationUpdateType geoPointLocationUpdateType;
	public long lastCellUpdateTime;
	public long lastWifiUpdateTime;
	public long lastGeoPointLocationUpdateTime;
	public BluetoothBeaconScanResult.EBluetoothMovementType bluetoothMovementType;

	/**
	 * @return true if the first geopoint has a precision better than 200 meters
	 */
	public boolean isPreceise() {
		// Only the first geopoint is checked, and it must be strictly below 200 m.
		boolean itis = 	containsAnyUsableInformation() && 
				(currentlocation.geoPointLocations!=null && currentlocation.geoPointLocations.size()>0 && currentlocation.geoPointLocations.get(0).precisionInMeters<200);
		return itis; 
	}
	
	/**
	 * @return true if the data found is actual, ie: a fresh geopoint exists that is not outdated by wifi or cell movements
	 */
	public boolean isActual() {
		// A point younger than 5 minutes counts as fresh unless wifi or cell reported MOVEMENT or
		// worse after the last geopoint update while the geopoint type is below MOVEMENT. Without
		// freshness, the result falls back to the movement check alone.
		boolean actual = true;
		long currenttime = System.currentTimeMillis();
		
		boolean isTimeStampActual = false;
		if(currentlocation!=null && currentlocation.geoPointLocations!=null && currentlocation.geoPointLocations.size()>0) {
			for(Point point : currentlocation.geoPointLocations) {
				// 5 minutes = 300000 ms, strict comparison.
				if(currenttime - point.timeStamp < TimeUnit.MINUTES.toMillis(5)) {
					//we found at least one active Point
					isTimeStampActual = true;
					break;
				}
			}
		}
		if(isTimeStampActual && 
				wifiInformationUpdateType!=null && 
				wifiInformationUpdateType.ordinal()>=ELocationUpdateType.MOVEMENT.ordinal() &&
				(geoPointLocationUpdateType!=null &&
				 geoPointLocationUpdateType.ordinal()<ELocationUpdateType.MOVEMENT.ordinal()) &&
				 lastGeoPointLocationUpdateTime < lastWifiUpdateTime){
			//A geoPointLocation exists and its not outdated.
			//But we detected a movement by the wifiBehaviour coupled with a missing update of the geoPoint from taht time.
			isTimeStampActual = false;
		}
		//Bluetooth movements are not taken into account.
		if(isTimeStampActual &&
		    cellInformationUpdateType!=null && 
			cellInformationUpdateType.ordinal()>=ELocationUpdateType.MOVEMENT.ordinal() &&
			(geoPointLocationUpdateType!=null &&
			 geoPointLocationUpdateType.ordinal()<ELocationUpdateType.MOVEMENT.ordinal()) && 
			 lastGeoPointLocationUpdateTime < lastCellUpdateTime){
				//A geoPointLocation exists and its not outdated.
				//But we detected a movement by the cellTower Behaviour coupled with a missing update of the geoPoint from taht time.
				isTimeStampActual = false;
		}
		// Example: geopoint updated 4 min ago, wifi MOVEMENT 1 min ago, geopoint type REFINEMENT.
		// The point is no longer fresh, and the fallback sees wifi MOVEMENT, so the result is
		// false.
		if(((currenttime - lastGeoPointLocationUpdateTime) < TimeUnit.MINUTES.toMillis(5) && isTimeStampActual)) {
			actual = true;
		}else {
			//check for movement data, that indicate that this information should be re-computed.
			actual = !wifiAndCellDataIndicateOutdatedGeoPoint();
		}
			
		return actual;
	}

	/**
	 * sets the locationUpdateType for all 3 updatetypes.
	 * @param updatetype
	 */
	public void setLocationUpdateTypeForAll(ELocationUpdateType updatetype) {
		this.cellInformationUpdateType =updatetype;
		this.wifiInformationUpdateType =updatetype;
		this.geoPointLocationUpdateType = updatetype;
	}
	
	/**
	 * @return true if wifi and cell data indicates that this the current Point should be considered outdated
	 */
	public boolean wifiAndCellDataIndicateOutdatedGeoPoint() {
		// Without a geopoint update type, the point always counts as outdated.
		if(geoPointLocationUpdateType==null) return true;
		else if((wifiInformationUpdateType!=null &&
				 wifiInformationUpdateType.ordinal()>=ELocationUpdateType.MOVEMENT.ordinal()) || 
				(cellInformationUpdateType!=null &&
				 cellInformationUpdateType.ordinal()>=ELocationUpdateType.MOVEMENT.ordinal())) {
			//A Movement event indicated a significant change of prepositioned near wifi-Provider or cellular provider.
			return true;
		}
		return false;
	}
	
	/**
	 * @return the most severe encountered update type (Movement is more severe than fluctuation.)
	 */
	public ELocationUpdateType getTotalUpdateType() {
		// Takes the more severe of wifi and cell by ordinal. The geopoint type wins when that is
		// null or UNKNOWN, when the geopoint update lies within 2 minutes of a wifi or cell
		// update, or when it is more severe. Example: wifi MOVEMENT and cell REFINEMENT give
		// MOVEMENT; a geopoint REFINEMENT 1 minute after the wifi update yields REFINEMENT.
		ELocationUpdateType tmp = this.wifiInformationUpdateType;
		if(tmp==null) tmp = this.cellInformationUpdateType;
		else if(this.cellInformationUpdateType!=null){
			if(tmp.ordinal()<this.cellInformationUpdateType.ordinal()) tmp = this.cellInformationUpdateType;
		}
		if(tmp==null || tmp.equals(ELocationUpdateType.UNKNOWN) || 
				(geoPointLocationUpdateType!= null && 
					((Math.abs(this.lastGeoPointLocationUpdateTime - this.lastWifiUpdateTime) < TimeUnit.MINUTES.toMillis(2)) || 
					(Math.abs(this.lastGeoPointLocationUpdateTime - this. lastCellUpdateTime) < TimeUnit.MINUTES.toMillis(2))))
			) tmp = geoPointLocationUpdateType;
		else if(geoPointLocationUpdateType!= null && tmp!=null && geoPointLocationUpdateType.ordinal()>tmp.ordinal()) {
			tmp = geoPointLocationUpdateType;
		}
		// For example, all three types being null ends here.
		if(tmp==null) throw new IllegalStateException("we were incapable to compute a location update type- somehwere is an error");
		else return tmp;
	}

	/**
	 * navigational method to check if any geopoints information exists.
	 */
	public boolean containsAnyUsableInformation() {
		// True only with a non-null location holding at least one geopoint.
		return !(currentlocation==null 
				|| currentlocation.geoPointLocations==null 
				|| currentlocation.geoPointLocations.size()==0);
	}
	

}
