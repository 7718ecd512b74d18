/*
 * Throttles uploads of the current location to the server to one per ten minutes, keeping the last
 * submission time in the app settings. A GPS callback uploads the scanner's last best known
 * location at once, on the calling thread. receiveNewLocationInfo uploads the given update five
 * seconds later on the app scheduler. Both paths store the timestamp before the upload starts, so
 * a failed upload still blocks the next one for ten minutes.
 */
package com.zalnero.android.placeandlocation;

import android.location.Location;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.placeandlocation.locationdatatypes.LocationUpdateNotification;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

public class LocationCollector implements CombinedNetworkLocationScanner.GpsSignalReceiver
{
    CombinedNetworkLocationScanner combinedNetworkLocationScanner;
    public LocationCollector(CombinedNetworkLocationScanner combinedNetworkLocationScanner)
    {
        this.combinedNetworkLocationScanner=combinedNetworkLocationScanner;
    }
    private static final String lastsubmissiontime="lastsubmissiontime";

    private static long getLastSubmissionTime()
    {
        // Falls back to 0 if the settings read throws, which lets the next check pass and allows
        // an upload.
        long result=0;
        try {
            result = MainApplication.getSettings().getLong(lastsubmissiontime, 0);
        }catch (Exception e){}
        return result;
    }
    private static void setLastSubmissionTime()
    {
        try {
            // commit writes synchronously; any exception is ignored, which leaves the old
            // timestamp in place.
            MainApplication.getSettings().edit().putLong(lastsubmissiontime, System.currentTimeMillis()).commit();
        }
        catch (Exception e)
        {}
    }

    @Override
    public void receivenewGPSLocationAndAssciatedCellInformation(Location gpsLocation) {

        // 600000 ms is ten minutes; with the last submission at T, an upload is allowed only once
        // now exceeds T+600000.
        if (getLastSubmissionTime()<System.currentTimeMillis()-  600000)
        {
            setLastSubmissionTime();
            try {
                // The location sent is the scanner's stored best location, not the gpsLocation
                // argument; only ConnectException is caught below.
                LocationUpdate lu = combinedNetworkLocationScanner.getLastBestKnownLocation();
                LocationUpdateNotification locationupdate = new LocationUpdateNotification();
                locationupdate.location = lu.location.currentlocation;
                AndroidZalneroAPIHelper.getRevealAPI().getLocationCollectorAPI().postLocationUpdate(locationupdate);
            } catch (ConnectException e) {
                e.printStackTrace();
            }
        }
    }

    public void receiveNewLocationInfo(final LocationUpdate lu) {

        // Uses the same ten-minute gate and the same stored timestamp as the GPS path, so the two
        // paths share one budget.
        if (getLastSubmissionTime()<System.currentTimeMillis()-  600000)
        {
            setLastSubmissionTime();
            // Runs after 5*1000 = 5000 ms and uses the final lu captured by the closure.
            MainApplication.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        LocationUpdateNotification locationupdate = new LocationUpdateNotification();
                        locationupdate.location = lu.location.currentlocation;
                        AndroidZalneroAPIHelper.getRevealAPI().getLocationCollectorAPI().postLocationUpdate(locationupdate);
                    } catch (ConnectException e) {
                        e.printStackTrace();
                    }

                }
            },5*1000, TimeUnit.MILLISECONDS);
        }
    }
}
