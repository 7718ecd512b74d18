/*
 * Runs Wi-Fi scan cycles and turns the device's results into WifiScanResult objects for one
 * listener. enableWifiScanmodeAndListen may switch Wi-Fi on, takes a scan-only lock and registers
 * the scan broadcast receiver. It then schedules a scan, a fallback read after 8 seconds and a
 * later stop that unregisters the receivers and may switch Wi-Fi off again. Each result is
 * filtered, its BSSIDs are reduced to 12 lowercase hex digits, and it is classified against a
 * baseline of per-BSSID signal levels. Most state is static and shared by every instance; the
 * latest result is saved as JSON in shared preferences and reloaded lazily.
 */
package com.zalnero.android.placeandlocation.locationscanners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.AWifiDeactivationInterceptor;
import com.zalnero.android.placeandlocation.CombinedNetworkLocationScannerConstants;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.MobileConnectionStateHelper;
import com.zalnero.android.views.userquestions.DisconnectFromWifiQuestion;
import com.zalnero.placeandlocation.locationdatatypes.wifi.WifiInformation;
import com.zalnero.placeandlocation.locationdatatypes.wifi.WifiScanResult;

import java.net.ConnectException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/*
 * WiFiScanner connects to the Android hardware for WiFi scanning, puts the scanned networks into a unified format
 * (e.g. BSSIDs without colons) and hands the results to the registered PublishScanResult listener.
 */
public class WifiScanner {

	private static BroadcastWifiScanReceiver broadcastWifiScanReceiver;
	/**
	 * lastwifiscanresult is replaced on every processed scan, whether or not it is emitted;
	 * lastemittedcanresult changes only when the listener is actually called.
	 */
	private static WifiScanResult lastwifiscanresult, lastemittedcanresult;
	private Handler handler;
	/**
	 * Static, so the listener passed to the most recently constructed instance receives the
	 * results of every instance.
	 */
	private static PublishScanResult resultlistener;
	/**
	 * Baseline for movement detection, mapping canonical BSSID to signal level in dBm. It changes
	 * only on initialization or when a scan is classified as MOVEMENT, so REFINEMENT scans are
	 * compared to the last baseline, not to the previous scan.
	 */
	private static Map<String, Integer> lastwifiBSSIDstrength;
	/**
	 * Sum of the baseline's signal levels, kept alongside lastwifiBSSIDstrength.
	 */
	private static int lastwifidbamount;
	private static WifiManager.WifiLock mWifiLock;
	private static IntentFilter wififilter;
	private static MobileDataConnectionKeepAlive mobileDataConnectionKeepAlive;
	/**
	 * Doubles as the monitor for ensureFirstWifiScanFinishedWait; while false, waiters and the
	 * notifier must synchronize on the same Boolean instance the field holds.
	 */
	public static Boolean firstWifiScanFinished = false;
	/**
	 * Prevents a second scan cycle from starting while one is running; cleared by stopwifiscanning
	 * and deactivateWifi.
	 */
	private static boolean listening = false;
	/**
	 * Wi-Fi state recorded by ensurewifion before it enables the radio; setwifibacktooriginalstate
	 * uses it to decide whether to switch Wi-Fi off afterwards.
	 */
	private static boolean wifioriginallyon = false;
	private static long wifiEnabledat = 0;
	private final static String lastWifiScanResultSettingName = "lastWifiScanResult";
	/**
	 * Must match the whole string, so only exactly 12 lowercase hex digits count as canonical;
	 * uppercase or separated forms do not.
	 */
	private static final Pattern BSSID_PATTERN = Pattern.compile("([0-9a-f]{12})");

	/**
	 * Inner class bound to the scanner instance. It marks the result as received, which stops the
	 * 8 second fallback from running, and processes it on the shared executor instead of the
	 * handler thread.
	 */
	class BroadcastWifiScanReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			recievedresult = true;
			MainApplication.getExecutor().execute(wifiresultreceiver);
		}
	}

	private void createAndEmitLastWifiScanresult() {

	}

	/**
	 * The handler becomes the thread on which both broadcast receivers are called once they are
	 * registered.
	 */
	public WifiScanner(PublishScanResult listener, Handler handlefromadmin) {
		handler = handlefromadmin;
		resultlistener = listener;
		wififilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// intialize the wifi receiver for a new wifi scan result which gets
		// called on every new wifi scan result
		broadcastWifiScanReceiver = new BroadcastWifiScanReceiver();
		mobileDataConnectionKeepAlive = new MobileDataConnectionKeepAlive();
	}

	/**
	 * Serializes and commits on the executor, so the caller never blocks on storage; failures are
	 * only logged and leave the previously stored value.
	 */
	private static void saveLastWifiScanResult(final WifiScanResult lastresult) {
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String jsonWifiScanResult = MainApplication.objMapper
							.writeValueAsString(lastresult);
					if (jsonWifiScanResult != null) {
						SharedPreferences.Editor prefeditor = RevealPlaceAndLocationService
								.getSharedPreferences().edit();
						prefeditor.putString(lastWifiScanResultSettingName,
								jsonWifiScanResult);
						prefeditor.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * If reading or parsing fails, an empty result with timestamp 0 is used instead, which
	 * getLastUpdateTime and getValidWifiScanResult then treat as stale.
	 */
	private static void loadLastWifiScanResult() {
		try {
			String lastscanresult = RevealPlaceAndLocationService
					.getSharedPreferences().getString(
							lastWifiScanResultSettingName, null);
			WifiScanResult lwsr = MainApplication.objMapper.readValue(
					lastscanresult, WifiScanResult.class);
			if (lwsr == null) {
				lastwifiscanresult = new WifiScanResult();
				lastwifiscanresult.timeStamp = 0;
			} else {
				lastwifiscanresult = lwsr;
                // create the summary map for comparing consecutive scans
				initSignalMovementsMap(lastwifiscanresult);
			}
		} catch (Exception e) {
			lastwifiscanresult = new WifiScanResult();
			lastwifiscanresult.timeStamp = 0;
		}

	}

	public String getWifiMacAddress() {
        return null;
	}

	/**
	 * Loads the persisted result on first use; returns 0 when nothing usable exists.
	 */
	public long getLastUpdateTime() {
		if (lastwifiscanresult == null) {
			loadLastWifiScanResult();
			if (lastwifiscanresult == null)
				return 0;
		}
		return lastwifiscanresult.timeStamp;
	}

	/**
	 * Does nothing unless Wi-Fi may be switched on or is already on, and no cycle is running. The
	 * method holds the instance monitor throughout, including the one-second sleep in
	 * ensurewifion.
	 */
	public synchronized void enableWifiScanmodeAndListen(boolean turnwifion) {
		try {
			WifiManager wm = getWifiManager();
			if (turnwifion || wm.isWifiEnabled()) {
				if (!listening) {
					wifiEnabledat = System.currentTimeMillis();
					// Registration is posted to the executor and may complete after the scan is
					// requested.
					MainApplication.getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							RevealPlaceAndLocationService.thisclass
									.registerReceiver(broadcastWifiScanReceiver,
											wififilter, null, handler);
						}
					});
					mWifiLock = wm.createWifiLock(
							WifiManager.WIFI_MODE_SCAN_ONLY, "Reveal");
					mWifiLock.acquire();
					ensurewifion();
					recievedresult = false;
					MainApplication.scheduler.schedule(new Runnable() {
						public void run() {
							getWifiManager().startScan();
						}
					}, 0, TimeUnit.MILLISECONDS);

					// fall back to the current scan results if no broadcast arrived in time
					MainApplication.scheduler.schedule(new Runnable() {
						public void run() {
							if (!recievedresult) {
								recievedresult = true;
								if (getWifiManager().isWifiEnabled())
									wifiresultreceiver.run();
							}

						}
					}, 8000, TimeUnit.MILLISECONDS);

					// Ends the cycle after AUTO_WIFI_TURN_OFF_TIME, whether or not any result was
					// received.
					MainApplication.scheduler.schedule(new Runnable() {
						public void run() {
							try {
								RevealPlaceAndLocationService.thisclass
										.unregisterReceiver(mobileDataConnectionKeepAlive);
							} catch (IllegalArgumentException e) {
								// not registered when wifi was already on
							}
							stopwifiscanning();
						}
					}, CombinedNetworkLocationScannerConstants.AUTO_WIFI_TURN_OFF_TIME, TimeUnit.MILLISECONDS);

					// Set only after every step succeeded; an exception above leaves it false, so
					// the next call can try again.
					listening = true;

				}
			}
		} catch (final Exception e) {
			// Rolls back the lock and keep-alive receiver; the scan receiver registration, posted
			// to the executor, is not undone here.
			try {
				if (mWifiLock != null)
					mWifiLock.release();
				RevealPlaceAndLocationService.thisclass
						.unregisterReceiver(mobileDataConnectionKeepAlive);
			} catch (Exception de) {
			} // catch exceptions if we should in some case be freeing the lock
				// although it is not set,
		}
	}

    /**
     * Returns the cached result (possibly null) when scanning is not allowed. Otherwise returns it
     * only if it is at most 20000 ms old; if not, it starts a scan and returns null, and the fresh
     * result reaches the caller through the listener. Example: last scan 25 s ago gives null plus
     * a new cycle.
     */
    public WifiScanResult getValidWifiScanResult(boolean turnwifion){
        WifiScanResult returnresult = null;
        if (!turnwifion)
            returnresult = lastwifiscanresult;
        else
        if ( System.currentTimeMillis() - getLastUpdateTime() <= 20000 )
            returnresult = lastwifiscanresult;
        else
            this.enableWifiScanmodeAndListen(true);
        return returnresult;
    }

	/**
	 * Runs from the scheduled stop task or directly; after cleanup it may switch Wi-Fi off via
	 * setwifibacktooriginalstate.
	 */
	public synchronized void stopwifiscanning() {
		listening = false;
		if (mWifiLock != null && mWifiLock.isHeld())
			mWifiLock.release();
		try {
			RevealPlaceAndLocationService.thisclass
					.unregisterReceiver(broadcastWifiScanReceiver);
			RevealPlaceAndLocationService.thisclass
					.unregisterReceiver(mobileDataConnectionKeepAlive);
		} catch (IllegalArgumentException e) {
		} catch (Exception e2) {
		}
		setwifibacktooriginalstate();
	}

	public boolean isWifioriginallyon() {
		return wifioriginallyon;
	}

	public void setWifioriginallyon(boolean wifioriginallyon) {
		WifiScanner.wifioriginallyon = wifioriginallyon;
	}

	/**
	 * Leaves Wi-Fi alone if it was on when the latest cycle started, or if setWifioriginallyon
	 * said so.
	 */
	public void setwifibacktooriginalstate() {
		if (!wifioriginallyon)
			autoDeactivateWifi();
	}

	/**
	 * Switches Wi-Fi off unconditionally and ends any running cycle. Afterwards it may route
	 * traffic over mobile data, if allowed, so the server stays reachable; any error there is
	 * ignored.
	 */
	public synchronized void deactivateWifi() {
		WifiManager wm = getWifiManager();
		wm.setWifiEnabled(false);
		listening = false;
		if (mWifiLock != null && mWifiLock.isHeld())
			mWifiLock.release();
        try {
            if (MobileConnectionStateHelper.isTurnOnMobileDataIfAllowed()) {
                MobileConnectionStateHelper.ensureAndroidUsesMobile();
                // reconnect with the mobile network for temporary access to
                // the server
                AndroidZalneroAPIHelper.getRevealAPI().ensureTemporaryConnectToRevealViaMobileNetwork();
            }
        } catch (Throwable e) {
        }
	}

	public void onPause() {
		try {
            RevealPlaceAndLocationService.thisclass.unregisterReceiver(broadcastWifiScanReceiver);
            RevealPlaceAndLocationService.thisclass.unregisterReceiver(mobileDataConnectionKeepAlive);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private WifiManager getWifiManager() {
		return (WifiManager) RevealPlaceAndLocationService.thisclass
				.getSystemService(Context.WIFI_SERVICE);
	}

    /**
     * Records the current Wi-Fi state first, so setwifibacktooriginalstate knows whether to undo
     * the change. When Wi-Fi was off, it starts a DNS resolution on the executor, then enables
     * Wi-Fi unless airplane mode is on. It registers the keep-alive receiver for supplicant
     * connection changes and blocks one second before the scan is scheduled.
     */
    private void ensurewifion() {
        wifioriginallyon = getWifiManager().isWifiEnabled();
        if (!wifioriginallyon) {
            MainApplication.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AndroidZalneroAPIHelper.getRevealAPI().resolveDNSViaCurrentConnection();
                    } catch (ConnectException e1) {
                        e1.printStackTrace();
                    }
                }
            });

            try {
                if (!MobileConnectionStateHelper.isAirplaneModeOn()) {
                    getWifiManager().setWifiEnabled(true);
                }
                IntentFilter f1 = new IntentFilter();
                f1.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
                RevealPlaceAndLocationService.thisclass.registerReceiver(mobileDataConnectionKeepAlive, f1, null, handler);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Shared between the broadcast receiver and the 8 second fallback; whichever sets it first
	 * wins, and the fallback skips its run when a broadcast already arrived.
	 */
	boolean recievedresult = false;
	// every time a new wifi scan is available (from the device) this will trigger
	final Runnable wifiresultreceiver = new Runnable() {

        @Override
        public void run() {
            Collection<ScanResult> scanresults = getWifiManager().getScanResults();
            // Processes the scan if results exist or Wi-Fi is on; with no results this still
            // produces an empty, timestamped WifiScanResult.
            if (scanresults != null || getWifiManager().isWifiEnabled()) {
                WifiInfo currentWifi = getWifiManager().getConnectionInfo();
                WifiScanResult wifiresult = new WifiScanResult();
                WifiInformation connectednetwork = new WifiInformation();
                // The connected network is recorded only if its SSID passes the same filter as
                // scanned networks; otherwise connectednetwork keeps a null BSSID and counts as
                // not connected.
                if (currentWifi != null && currentWifi.getSSID() != null
                        && !currentWifi.getSSID().contains("nomap")
                        && !currentWifi.getSSID().equals("")
                        && !currentWifi.getSSID().equals("0x")) {
                    String bssidcanon = canonicalizeBSSID(currentWifi
                            .getBSSID());
                    String nullbssid = "000000000000";
                    if (!bssidcanon.equals(nullbssid)) {
                        connectednetwork.bssid = bssidcanon;
                        connectednetwork.ssid = currentWifi.getSSID();
                        connectednetwork.signalDb = currentWifi.getRssi();
                    }
                }
                if (scanresults != null && scanresults.size() > 0) {
                    for (ScanResult scanedwifi : scanresults) {
                        // Skips networks whose SSID contains "nomap" or is empty or "0x", and
                        // BSSIDs that canonicalize to all zeros.
                        if (scanedwifi.SSID != null
                                && !scanedwifi.SSID.contains("nomap")

                                && !scanedwifi.SSID.equals("")
                                && !scanedwifi.SSID.equals("0x")) {
                            String bssidcanon = canonicalizeBSSID(scanedwifi.BSSID);
                            String nullbssid = "000000000000";
                            if (!bssidcanon.equals(nullbssid)) {
                                WifiInformation wfi = new WifiInformation();
                                wfi.bssid = canonicalizeBSSID(bssidcanon);
                                if (connectednetwork.bssid != null
                                        && connectednetwork.bssid
                                        .equals(wfi.bssid))
                                    wfi.isConnected = true;
                                wfi.frequency = scanedwifi.frequency;
                                wfi.signalDb = scanedwifi.level;
                                wfi.ssid = scanedwifi.SSID;
                                wifiresult.networksAroundMe.add(wfi);
                            }

                        }
                    }
                }
                wifiresult.timeStamp = System.currentTimeMillis();

                long lastupdate = 0;
                if (lastwifiscanresult != null) {
                    lastupdate = lastwifiscanresult.timeStamp;
                }
                lastwifiscanresult = wifiresult;

                // Throttles emissions: the listener is called only if at least
                // WIFI_MIN_UPDATE_TIME ms passed since the previous scan's timestamp. That
                // timestamp comes from the previous scan even when it was not emitted, so scans
                // closer together than that are never emitted.
                if (resultlistener != null
                        && (System.currentTimeMillis() - CombinedNetworkLocationScannerConstants.WIFI_MIN_UPDATE_TIME) > lastupdate) {
                    ELocationUpdateType type;
                    if (lastwifiscanresult == null)
                        type = ELocationUpdateType.INITIAL;
                    else {
                        type = signalChangesIndicateMovement(wifiresult,
                                connectednetwork);
                        // Only MOVEMENT and UNKNOWN results are persisted, so a REFINEMENT is
                        // never written over the stored result.
                        if (type.equals(ELocationUpdateType.MOVEMENT)) {
                            saveLastWifiScanResult(wifiresult);
                        } else if (type.equals(ELocationUpdateType.UNKNOWN)) {
                            saveLastWifiScanResult(wifiresult);
                        }

                    }
                    lastemittedcanresult = lastwifiscanresult;
                    resultlistener.receiveWifiScanResult(wifiresult, type);
                }

                // keep the monitor the waiters hold, the field gets a new Boolean instance
                Boolean scanFinishedLock = firstWifiScanFinished;
                // Wakes threads blocked in ensureFirstWifiScanFinishedWait after the first
                // processed scan; later scans skip this because the flag stays true.
                synchronized (scanFinishedLock) {
                    if (!firstWifiScanFinished) {
                        firstWifiScanFinished = true;
                        try {
                            scanFinishedLock.notifyAll();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        }

    };

	/**
	 * Returns at once if a scan already finished; otherwise blocks at most 4000 ms or until the
	 * first scan is processed, and callers must tolerate a timeout without a result.
	 */
	public static void ensureFirstWifiScanFinishedWait() {
		synchronized (firstWifiScanFinished) {
			if (!firstWifiScanFinished)
				try {
					firstWifiScanFinished.wait(4000);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/** Removes colons from BSSIDs and converts them to lower case. */
	private static String canonicalizeBSSID(String BSSID) {
		if (BSSID == null) {
			BSSID = "";
		} else {
			if (!isCanonicalBSSID(BSSID)) {
				BSSID = BSSID.toLowerCase(Locale.US).replace(":", "")
						.replace("-", "").replace(".", "");
				if (!isCanonicalBSSID(BSSID)) {
					BSSID = ""; // I don't even know what to do with these
								// anymore.
				}
			}
		}
		return BSSID;
	}

	private static boolean isCanonicalBSSID(String BSSID) {
		return BSSID_PATTERN.matcher(BSSID).matches();
	}

	/**
	 * Builds the baseline only when none exists yet, filling the map and dB sum from the given
	 * scan; later calls leave an existing baseline untouched.
	 */
	private static void initSignalMovementsMap(WifiScanResult wifiresult) {
		if (lastwifiBSSIDstrength == null) {
			lastwifiBSSIDstrength = new HashMap<String, Integer>();
			if (wifiresult.networksAroundMe != null
					&& wifiresult.networksAroundMe.size() > 0)
				for (WifiInformation ifo : wifiresult.networksAroundMe) {
					if (ifo.isConnected) {
						break;
					}
				}

			for (WifiInformation ifo : wifiresult.networksAroundMe) {
				lastwifiBSSIDstrength.put(ifo.bssid, ifo.signalDb);
				lastwifidbamount += ifo.signalDb;
			}
		}
	}

	private static WifiInformation lastconnectedwifi = null;

	/**
	 * Class-level lock serializes classification. With no baseline, the scan becomes the baseline
	 * and counts as MOVEMENT. An empty scan against an empty baseline is UNKNOWN. REFINEMENT keeps
	 * the baseline; MOVEMENT replaces it and the remembered connected network.
	 */
	private static synchronized ELocationUpdateType signalChangesIndicateMovement(
			WifiScanResult wifiresult, WifiInformation connected) {

		WifiInformation connectednetwork = null;
		if (connected != null && connected.bssid != null
				&& !connected.bssid.equals("")) {
			connectednetwork = connected;
		}

		if (lastwifiBSSIDstrength != null) {
			// A connection change means gaining, losing or switching the connected BSSID; it turns
			// an otherwise similar scan into MOVEMENT.
			boolean conntecteddifference = false;
			if (lastconnectedwifi != null && connectednetwork == null)
				conntecteddifference = true;
			else if (lastconnectedwifi == null && connectednetwork != null)
				conntecteddifference = true;
			else if (lastconnectedwifi != null && connectednetwork != null
					&& !lastconnectedwifi.bssid.equals(connectednetwork.bssid))
				conntecteddifference = true;
			int currentwifidbamount = 0;
			int samewifis = 0;
			// Keyed by BSSID, so duplicate BSSIDs collapse and its size counts distinct networks.
			Map<String, Integer> lastwifiBSSIDstrengthtmp = new HashMap<String, Integer>();
			int differenttoprior = lastwifidbamount;
			int differentnetworkstopriorscan = 0;
			int samewifiwithsimilarsignalstrength = 0;

			for (WifiInformation ifo : wifiresult.networksAroundMe) {
				currentwifidbamount += ifo.signalDb;
				lastwifiBSSIDstrengthtmp.put(ifo.bssid, ifo.signalDb);
				if (lastwifiBSSIDstrength.containsKey(ifo.bssid)) {
					differenttoprior -= ifo.signalDb;
					samewifis++;
					if (Math.abs(lastwifiBSSIDstrength.get(ifo.bssid)
							- ifo.signalDb) < 20)
						samewifiwithsimilarsignalstrength++;
				} else {
					differentnetworkstopriorscan++;
				}
			}

			if (wifiresult.networksAroundMe.size() == 0
					&& lastwifiBSSIDstrength.size() == 0) {
				return ELocationUpdateType.UNKNOWN;
			}

			else if (samewifis != 0
					&& (differentnetworkstopriorscan <= lastwifiBSSIDstrengthtmp.size() / 2
					|| samewifiwithsimilarsignalstrength >= 2)) {
				if (!conntecteddifference)
					return ELocationUpdateType.REFINEMENT;
				else {
					lastwifiBSSIDstrength = lastwifiBSSIDstrengthtmp;
					lastwifidbamount = currentwifidbamount;
					lastconnectedwifi = connectednetwork;
					return ELocationUpdateType.MOVEMENT;
				}
			} else {
				lastwifiBSSIDstrength = lastwifiBSSIDstrengthtmp;
				lastwifidbamount = currentwifidbamount;
				lastconnectedwifi = connectednetwork;
				return ELocationUpdateType.MOVEMENT;
			}

		} else {
			initSignalMovementsMap(wifiresult);
			return ELocationUpdateType.MOVEMENT;
		}
	}

    /**
     * Wall-free test errors count as a failed test, so Wi-Fi is then switched off directly.
     */
    private void autoDeactivateWifi() {
        // deactivate directly if the user has decided so, if the wifi failed the wall free test or no activity is shown;
        // otherwise keep an existing wifi connection and ask the user if no decision is remembered
        boolean wallFree;
        try { wallFree = AndroidZalneroAPIHelper.getRevealAPI().getIsWifiWallFreeTestResult(); } catch (ConnectException e) { wallFree = false; }
        if (MainApplication.isRememberWifiONOFFDecisionExisting() && MainApplication.deactivateWifiEvenWhenConnected()
                || !wallFree || !MainApplication.isActivityActive()) {
            deactivateWifi();
            return;
        }

        try {
            // With no Wi-Fi connection it switches off. If connected with no remembered decision,
            // it asks the user. If connected and the remembered decision is to keep Wi-Fi, it
            // stays on.
            if (!AWifiDeactivationInterceptor.hasWifiNetworkConnection())
                deactivateWifi();
            else {
                if (!MainApplication.isRememberWifiONOFFDecisionExisting())
                    DisconnectFromWifiQuestion.popupShouldWifibeDisconnected();
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

}
