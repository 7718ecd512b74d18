package com.zalnero.android.placeandlocation.locationscanners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.CombinedNetworkLocationScannerConstants;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.placeandlocation.locationdatatypes.cell.CellInfo;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * One-shot cell scanner: it registers for signal-strength events, handles the first event, then
 * unregisters, publishes a CellInfo classified against the previous one and persists it.
 */
public class CellScanner extends PhoneStateListener {
	
	public interface PublishScanResult {
		/**
		 * 
		 * @param scanresult
		 * @param updatetype : the locationupdatetype in a location sense - 
		 * 					only the cid is used to compute if this is a Movement, or a refinement. 
		 */
		public void receiveScanResult(CellInfo scanresult,ELocationUpdateType updatetype);
		/**
		 * Called only when the update type is exactly MOVEMENT.
		 */
		public void likelyCellmovementOccured();
	}
	
	private PublishScanResult scanresultreceiver;
	private static final String lastCellScanResultSettingName ="lastCellScanResult";
	/**
	 * Static, so all instances share it; every constructor reloads it from preferences. The
	 * movement check compares against it.
	 */
	private static CellInfo lastCellscanresult = null;
	private TelephonyManager tm;
	private int mSignalStrength;
	private String mRadioType;
	/**
	 * Stays 0 until the first GSM signal event. Until then getValidCellInfo treats even a
	 * persisted result as stale, because now minus 0 exceeds any interval.
	 */
	private long lastCellScanAt = 0;
	
	/**
	 * Time of the last published result; used to throttle publishing to one per second.
	 */
	private long lastSentUpdateScanAt = 0;
	
	/**
	 * Wether we are listening on cell events.
	 */
	private boolean listening = false;
	
	public CellScanner(PublishScanResult scanresultreceiver){ 
		this.scanresultreceiver=scanresultreceiver;
		tm = getTelephonyManager();
		// Without a telephony manager the type stays PHONE_TYPE_NONE, so mRadioType becomes null.
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		if (tm != null) {
			phoneType = tm.getPhoneType();
		}
		mRadioType = getRadioTypeName(phoneType);
		// Loads synchronously from preferences, overwriting the shared static result.
		loadLastCellScanResult();
	}
	
	/**
	 * get the last updatetime of this scanner.
	 */
	public long getLastupdatetime(){
		return lastCellScanAt;
	}
	
	/**
	 * saves and persists a cellscanresult in asynchronous manner.
	 * @param lastresult
	 */
	private static void saveLastCellScanResult(final CellInfo lastresult) {
		// Runs on the executor so the JSON write and commit() stay off the caller's thread. A null
		// result puts a null string, which SharedPreferences treats as removing the key.
		MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				String jsonCellScanResult = null;
				try {
					if(lastresult != null) jsonCellScanResult = MainApplication.objMapper.writeValueAsString(lastresult);
					SharedPreferences.Editor editor = RevealPlaceAndLocationService.getSharedPreferences().edit();
					editor.putString(lastCellScanResultSettingName, jsonCellScanResult);
					editor.commit();
				} catch (Exception e) {
					// Failures are only printed; the previously stored value stays.
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/** 
	 * loads the last persisted cellscanresult.
	 */
	private static void loadLastCellScanResult() {
		CellInfo lwsr;
		try {
			lwsr = null;
			String lastscanresult =  RevealPlaceAndLocationService.getSharedPreferences().getString(lastCellScanResultSettingName, null);
			if(lastscanresult!=null) {
				lwsr = MainApplication.objMapper.readValue(lastscanresult,CellInfo.class);
			}
			// Reached only if parsing succeeded; on an exception the previous static value is
			// kept.
			lastCellscanresult = lwsr;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests a cell scan, this asynchronously sends the results to the listener
	 */
	public synchronized void requestDataUpdate(){
		// The flag prevents double registration. The scheduled stop ends listening after 3 s even
		// if no event ever arrives.
		if(!listening){
			//start listening for cell updates.
			tm.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			listening = true;
			//stops listening 3 seconds later.
			final CellScanner scanner = this;
			MainApplication.scheduler.schedule(new Runnable() { 
				public void run() {
					try {
						if(scanner!=null) {
							scanner.stopListening();
						}
					} catch (Exception e) {	}
				}
			}, 3,
			TimeUnit.SECONDS);
		}
	}
	
	public synchronized void stopListening(){
		tm.listen(this, PhoneStateListener.LISTEN_NONE);
		listening = false;
	}
	
	/**
	 * provides the currently best  cell data.
	 * Requests are asynchronous in the sense that if valid information is found it is returned - but it might not be up-to-date and if no valid information is found,
	 * this only makes sure that an update will occur.
	 * @return may return null!
	 */
	public CellInfo getValidCellInfo(){
		CellInfo retinfo;
		// Valid means a result exists and the last GSM event lies within
		// CELL_SCANNER_UPDATE_INTERVALL ms. Otherwise null is returned and fresh data arrives
		// later through the receiver.
		if(lastCellscanresult!=null && System.currentTimeMillis()-lastCellScanAt<=CombinedNetworkLocationScannerConstants.CELL_SCANNER_UPDATE_INTERVALL ) {
			//we have a valid up to date value - just return it:
			retinfo = lastCellscanresult;
		}
		else {
			retinfo=null;
			//we do not have a up-to-date value send out an update request.
			requestDataUpdate();
		}
		return retinfo;
	}
	
	/** 
	 * builds a CellInfo from the current cell location and the neighboring cells.
	 * @return null if no telephony manager or cell location is available
	 */
	@SuppressLint("NewApi")
	private CellInfo getCellInfo() {
		CellInfo newinfo = new CellInfo();

		// Fetched again here instead of using the field.
		TelephonyManager tm = getTelephonyManager();
		if (tm == null) {
			newinfo = null;
		}else {
		
	        final Collection<NeighboringCellInfo> cells = tm.getNeighboringCellInfo();
	        final CellLocation cl = tm.getCellLocation();
	        if(cl==null) {
	        	newinfo=null;
	        }
	        else {
		        // mcc and mnc stay empty for non-GSM cell locations, and the neighbours then
		        // inherit the empty strings.
		        String mcc ="";
		        String mnc ="";
		        //we are connected to a gsm cell.
		        if(cl instanceof GsmCellLocation){
					final GsmCellLocation gcl = (GsmCellLocation) cl;
					newinfo.lac = gcl.getLac();
					newinfo.cid = gcl.getCid();
	
					int psc;
					// getPsc() exists from API 9; older devices get -1.
					if(Build.VERSION.SDK_INT >= 9) {
						psc = gcl.getPsc();
	
					} else {
						psc = -1;
					}
					newinfo.psc = psc;
	
							// For other network types radio stays unset.
							switch (tm.getNetworkType()) {
							case TelephonyManager.NETWORK_TYPE_EDGE:
							case TelephonyManager.NETWORK_TYPE_GPRS:
								newinfo.radio = "gsm";
								break;
							case TelephonyManager.NETWORK_TYPE_HSDPA:
							case TelephonyManager.NETWORK_TYPE_HSPA:
							case TelephonyManager.NETWORK_TYPE_HSUPA:
							case TelephonyManager.NETWORK_TYPE_UMTS:
							case TelephonyManager.NETWORK_TYPE_HSPAP:
								newinfo.radio = "umts";
								break;
							default:
								break;
							}
							final String mcc_mnc = tm.getNetworkOperator();
	
							// The operator string is MCC (3 digits) followed by MNC, e.g. "26201"
							// gives "262" and "01". Strings of 3 or fewer characters leave mcc/mnc
							// unset.
							if (mcc_mnc.length() > 3) {
								mcc = mcc_mnc.substring(0, 3);
								mnc = mcc_mnc.substring(3);
								
								newinfo.mcc = mcc;
								newinfo.mnc = mnc;
							}
							// Uses the strength stored by the latest GSM signal event.
							newinfo.asu = mSignalStrength;
		        }
		
		        if (cells != null) {
		            for (NeighboringCellInfo nci : cells) {
		                final CellInfo infoneighborcell = new CellInfo();
		                infoneighborcell.lac = nci.getLac();
		                infoneighborcell.cid = nci.getCid();
	
		                infoneighborcell.psc = nci.getPsc();
		                infoneighborcell.mcc = mcc;
		                infoneighborcell.mnc = mnc;
		                switch (nci.getNetworkType()) {
		                case TelephonyManager.NETWORK_TYPE_EDGE:
		                case TelephonyManager.NETWORK_TYPE_GPRS:
		                        infoneighborcell.radio = "gsm";
		                        break;
		                case TelephonyManager.NETWORK_TYPE_HSDPA:
		                case TelephonyManager.NETWORK_TYPE_HSPA:
		                case TelephonyManager.NETWORK_TYPE_HSUPA:
		                case TelephonyManager.NETWORK_TYPE_UMTS:
		                case TelephonyManager.NETWORK_TYPE_HSPAP:
		                        infoneighborcell.radio = "umts";
		                        break;
		                default:
		                        break;
		                }
	
		                infoneighborcell.asu = nci.getRssi();
		                newinfo.neighbourCellInfos.add(infoneighborcell);
		            }
		        }
		        newinfo.scannerRadioType = mRadioType;
		        // This is the time of the triggering signal event, not the time this object was
		        // built.
		        newinfo.timeStamp = lastCellScanAt;
	        }
		}
		return newinfo;
        
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength ss) {
		//stop listening for single updates:
		stopListening();
		
		// Only GSM events refresh data. For others, listening has already stopped and nothing is
		// published.
		if (ss.isGsm()) {
			lastCellScanAt = System.currentTimeMillis();
			mSignalStrength = ss.getGsmSignalStrength();
			if (scanresultreceiver != null) {
				//just send out events at most once per second:
				if (System.currentTimeMillis() - 1000 > lastSentUpdateScanAt) {
						// Can be null; the null is still classified, stored as the last result and
						// published.
						CellInfo tmp = getCellInfo();
						lastSentUpdateScanAt = System.currentTimeMillis();
						// Must run before lastCellscanresult is overwritten, because the
						// comparison reads the previous value.
						ELocationUpdateType updatetype = signalChangesIndicateMovement(tmp);
						lastCellscanresult = tmp;
						scanresultreceiver.receiveScanResult(tmp, updatetype);
						// Reads the static field when the task runs, so it persists whatever
						// result is newest at that moment.
						MainApplication.getExecutor().execute(new Runnable() {

							@Override
							public void run() {
								saveLastCellScanResult(lastCellscanresult);
							}
						});
						// if the cell provider indicates that it is moving we
						// inform the receiver.
						if (ELocationUpdateType.MOVEMENT.equals(updatetype)) {
							scanresultreceiver.likelyCellmovementOccured();
						}
				}
			}
		}
	}
	
	
	/**
	 * Indicates if the new cellScanResult compared to the last one indicates a movement and if true which type of movement
	 */
	private static ELocationUpdateType signalChangesIndicateMovement(CellInfo cellScanResult){
		// Only cid is compared; a lac or operator change with an equal cid counts as REFINEMENT.
		if(cellScanResult==null && lastCellscanresult==null) return ELocationUpdateType.UNKNOWN;
		if(lastCellscanresult==null) return ELocationUpdateType.INITIAL;
		if(cellScanResult==null) return ELocationUpdateType.LARGE_MOVEMENT;

		if (cellScanResult.cid == lastCellscanresult.cid) {
			//we are still at the same cell tower!!!
			return ELocationUpdateType.REFINEMENT;
		}
		else return ELocationUpdateType.MOVEMENT;
	}

	/**
	 * Phone types other than GSM and CDMA yield null.
	 */
	private static String getRadioTypeName(int phoneType) {
		String radioType = null;

		switch (phoneType) {

		case TelephonyManager.PHONE_TYPE_GSM:
			radioType = "gsm";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			radioType = "cdma";
			break;
		}

		return radioType;
	}
	
	private TelephonyManager getTelephonyManager() {
		// Depends on the service's static instance having been set.
		return (TelephonyManager) RevealPlaceAndLocationService.thisclass.getSystemService(Context.TELEPHONY_SERVICE);
	}

}
