/*
 * Converts a collection of AltBeacon library beacons into the app's own scan result type. The
 * collection method takes one scan time, converts each beacon with the single-beacon method using
 * that time, then orders the entries with a shared distance comparator. The single-beacon method
 * copies the beacon's fields, numbers its identifiers as hex strings and, for Eddystone-URL
 * frames, decodes the URL.
 */
package com.zalnero.android.placeandlocation.locationscanners;

import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconInformation;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;

public class BluetoothBeaconTODataTypeTransformer {

	/**
	 * Held once in a static field and reused by every call to the collection method for the
	 * distance sort.
	 */
	private static BluetoothBeaconInformation.BluetoothBeaconDistanceComparator distanceComperator = new BluetoothBeaconInformation.BluetoothBeaconDistanceComparator();

	/**
	 * transforms the given beacons into a BluetoothBeaconScanResult,
	 * sorted by distance, and sets some metadata.
	 */
	public static BluetoothBeaconScanResult computeBlueToothScanResultfromBeacons(Collection<Beacon> beacons) {
		BluetoothBeaconScanResult scanresult =  new BluetoothBeaconScanResult();
		// Taken once, so every converted beacon gets the same lastSeenTimeStamp as the result
		// itself.
		scanresult.timeStamp = new Date().getTime();
		if(beacons!=null && beacons.size()>0) {
			//Init list
			if(beacons.size()>10) {
				// With more than ten beacons the list is replaced by one presized to the beacon
				// count.
				scanresult.beaconsAroundMe = new ArrayList<BluetoothBeaconInformation>(beacons.size());
			}
			//transform all:
			for(Beacon b : beacons) {
				scanresult.beaconsAroundMe.add(transfromBeacontoBluetoothBeaconInformation(b,scanresult.timeStamp));
			}
			//sort according to distance:
			Collections.sort(scanresult.beaconsAroundMe, distanceComperator);
			return scanresult;
		}
		else  {
			//no beacons: return the empty result.
			return scanresult;
		}
	}
	
	/**
	 * transform a Beacon into a BluetoothBeaconInformation
	 */
	public static BluetoothBeaconInformation transfromBeacontoBluetoothBeaconInformation(Beacon b,long scanTimestamp) {
		BluetoothBeaconInformation retb= new BluetoothBeaconInformation();
		retb.beaconData = b.getDataFields();
		retb.beaconTypeCode = b.getBeaconTypeCode();
		retb.lastSeenTimeStamp = scanTimestamp;
		retb.distance = (float) b.getDistance();
		//identifers:
		if(b.getIdentifiers()!=null) {
			retb.identifiers = new HashMap<>(b.getIdentifiers().size());
			int i=0;
			for(Identifier identifier : b.getIdentifiers()) {
				// Keys follow iteration order: three identifiers give id0, id1 and id2, each
				// mapped to its hex string.
				retb.identifiers.put("id"+Integer.toString(i), identifier.toHexString());
				i++;
			}
		}
		retb.manufacturer = b.getManufacturer();
		retb.bluetoothAddress = b.getBluetoothAddress();
		retb.bluetoothName = b.getBluetoothName();
		retb.mTxPower = b.getTxPower();
		retb.rssi = b.getRssi();
		//check for and transform eddystoneURL:
		if(b.getServiceUuid()==0xfeaa && b.getBeaconTypeCode()==0x10) {
			//its an Eddystone-URL frame
			String url = UrlBeaconUrlCompressor.uncompress(b.getId1().toByteArray());
			// A null or empty decode leaves eddystoneURL unset.
			if(url!= null && !url.equals("")) {
				retb.eddystoneURL = url;
			}
		}
		return retb;
	}
	
}
