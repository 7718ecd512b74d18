/*
 * Tuning values shared by the location scanners: provider names, selection tags, accuracy limits,
 * update intervals, minimum distances and signal-change thresholds. Times are milliseconds built
 * from second, minute and hour. Most fields are static but not final. Derived fields such as
 * WIFI_MIN_UPDATE_TIME copy their base value once when the class initializes, so later changes to
 * the base do not reach them.
 */
package com.zalnero.android.placeandlocation;

public class CombinedNetworkLocationScannerConstants {
    public static final String gpslocationprovider ="gps";
    public static final String networklocationprovider ="network";
    public static final long CELL_MIN_UPDATE_TIME=1000;
    public static long second = 1000;
    public static long minute = 60* second;
    /**
     * 60*60*1000 = 3,600,000 ms.
     */
    public static long hour=60*minute;
    /**
     * 20000 ms, that is 20 seconds.
     */
    public static final long WIFI_MAX_LAST_UPDATE_TIME_VADILITY=20000;


    public static final String userplacelocationselection="userselection";
    public static final String autoplacelocationselection="revealauto";

    public static float LOCATIONACCURACY_FINE_TO_COARSE_LIMIT = 200;
    public static float LOCATIONACCURACY_AT_TO_NEAR_LIMIT = 50;

    public static long NETWORK_PASSIVE_UPDATE_INTERVALL = minute * 1;
    public static float NETWORK_PASSIVE_MIN_METERS_FOR_UPDATE = 500;
    public static long PASSIVE_CELL_SCANNER_UPDATE_INTERVALL = 5*minute;
    /**
     * 130*1000 = 130000 ms.
     */
    public static long GO_BACK_TO_NON_SCANNING_MODE_AFTER_EXECUTION_DELAY=130 * second;
    //network
    public static long NETWORK_UPDATE_INTERVALL = second * 5;

    public static float NETWORK_PROVIDER_MIN_DISTANCE = 70;
    public static long PUSH__NETWORK_UPDATE_INTERVALL = 0;
    public static float PUSH_NETWORK_PROVIDER_MIN_DISTANCE = 0;
    public static int MIN_DBCHANGED_UNTIL_MOVEMENT_REPORT = 30;
    public static long AUTO_WIFI_TURN_OFF_TIME=15*second;



    public static long MIN_DURATION_BETWEEN_PUSH_UPDATES = minute * 1;
    /**
     * Copies MIN_DURATION_BETWEEN_PUSH_UPDATES, 60000 ms, at class initialization.
     */
    public static long WIFI_MIN_UPDATE_TIME = MIN_DURATION_BETWEEN_PUSH_UPDATES;

//gps
    public static long GPS_UPDATE_INTERVALL = 2*MIN_DURATION_BETWEEN_PUSH_UPDATES;
    public static float GPS_PROVIDER_MIN_DISTANCE = 10;
    //Cell
        public static long CELL_SCANNER_UPDATE_INTERVALL=minute * 1;
        public static int CELL_SCANNER_NEEDED_DB_CHANGE=30;
    //WIFI

    public static int WIFI_MIN_DB_CHANGE=150;
    /**
     * 7*1000 = 7000 ms.
     */
    public static long WIFISCAN_TIMEOUT = 7*second;
    public static long WIFI_TURN_OFF_TIME = 35*second;

//others

    public static long GPS_TIMEOUT = 2*minute;

    /**
     * 5*24*3,600,000 = 432,000,000 ms; the multiplication is done in long because hour is long.
     */
    public static long AGPS_VALID_FOR = 5*24*hour;
    /**
     * 0*second = 0, so there is no start delay.
     */
    public static long GPS_START_TIME_DELAY=0* second;

    public static long GPS_ACTIVATED_BY_LOCATION_PRECESION_BELOW=150;






    /**
     * One minute, 60000 ms.
     */
    public static long MAX_LAST_LOCATION_UPDATE_VADILITY = 1*minute;

    public static long LOCATION_OR_WIFI_CHANGE_PUBLISH_UPDATE_DELAY = 1*second;
    public static long COARSE_LOCATION_CHANGE_PUBLISH_UPDATE_DELAY = 3*second;


}
