package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;

/**
 * A query for WorldAnnotations.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorldAnnotationQuery {

    public ApiMethod apiMethod;



    /* this is the userFqNickname of the user whose comments
     * you want to query
     */
    public String userFqNickname;

    /**
     * The location to query around.
     */
    public ExtendedLocation location;

    public Long olderThan;
    public Long newerThan;

    public boolean autoAdjust = false;

    /**
     * If not null, then this value is used
     */
    public Float radius;

    public enum ApiMethod {
        MyPinnedWorldAnnotations,
        MyWorldAnnotations,
        NearWorldAnnotations,
        PinnedWorldAnnotationsOfUser
    }

    /**
     * Leaves apiMethod null, so the signature hash then has no method part.
     */
    @Deprecated
    public WorldAnnotationQuery() {}

    public WorldAnnotationQuery(ApiMethod apiMethod) {
        this.apiMethod = apiMethod;
    }

    /**
     * copy constructor
     * @param timedQuery the query to copy
     */
    public WorldAnnotationQuery(WorldAnnotationQuery timedQuery) {
        this.apiMethod = timedQuery.apiMethod;
        this.userFqNickname = timedQuery.userFqNickname;
        this.location = timedQuery.location;
        this.autoAdjust = timedQuery.autoAdjust;

        this.newerThan = timedQuery.newerThan;
        this.olderThan = timedQuery.olderThan;

        this.radius = timedQuery.radius;
    }


    /**
     * Equal method, nickname, rounded position, time bounds, autoAdjust and radius give equal
     * values. The value is a String hashCode, so different queries can also collide.
     */
    public int hashValue() {
        return computequerysignaturehash(this);
    }

    /*
    3 decimal places (0.001, 100.0m).
    not more accurate as 100.0m, less accurate when the radius values are getting bigger
    */
    private static String computeDecimaldegreesID(double s, double l, float r) {
        // Larger radii keep fewer decimals, so nearby queries share an ID. Example: s=47.3769,
        // l=8.5417, r=50 gives "47"+"47376"+"8"+"8541". With r=500 it gives "47"+"4737"+"8"+"854".
        String querysignaturehash = "";
        // radius smaller than 100 meters
        if (r < 100.0f) {
            querysignaturehash = querysignaturehash + Integer.toString((int) s) + Integer.toString((int) (s * 1000));
            querysignaturehash = querysignaturehash + Integer.toString((int) l) + Integer.toString((int) (l * 1000));
            // < 10km
        } else if (r < 10000.0f) {
            querysignaturehash = querysignaturehash + Integer.toString((int) s) + Integer.toString((int) (s * 100));
            querysignaturehash = querysignaturehash + Integer.toString((int) l) + Integer.toString((int) (l * 100));
            // < 100km
        } else if (r < 100000f) {
            querysignaturehash = querysignaturehash + Integer.toString((int) s) + Integer.toString((int) (s * 10));
            querysignaturehash = querysignaturehash + Integer.toString((int) l) + Integer.toString((int) (l * 10));
            // < 1000km
        } else if (r < 1000000f) {
            querysignaturehash = querysignaturehash + Integer.toString((int) s) + Integer.toString((int) l);
            // < 10000km
        } else if (r < 10000000) {
            // Example: s=47.37, l=8.54 gives "470"+"80".
            querysignaturehash = querysignaturehash + Integer.toString(((int) s * 10)) + Integer.toString((int) l * 10);
            // inf
        } else {
            // Radii of 10,000 km and more use the same one-decimal precision as the band under 100
            // km.
            querysignaturehash = querysignaturehash + Integer.toString((int) s) + Integer.toString((int) (s * 10));
            querysignaturehash = querysignaturehash + Integer.toString((int) l) + Integer.toString((int) (l * 10));
        }
        return querysignaturehash;
    }

    /**
     * compute a query signature hash value, which can be used as a id value in order to
     * make benchmarking comparisons
     *
     * @param query the query to hash
     * @return the signature hash
     */
    private static int computequerysignaturehash(WorldAnnotationQuery query) {
        String querysignaturehash = "";
        if (query.apiMethod != null) {
            querysignaturehash = querysignaturehash + query.apiMethod.toString();
        }
        if (query.userFqNickname != null) {
            querysignaturehash = querysignaturehash + query.userFqNickname;
        }
        String latlong = "";
        try {
            // A null location or best point throws here. The exception is dropped, so the
            // position part stays empty. A null radius uses the finest precision.
            latlong = computeDecimaldegreesID(query.location.getBestPoint().getLatitude(), query.location.getBestPoint().getLongitude(), query.radius != null ? query.radius : 0f);
        } catch (Exception e) {}
        querysignaturehash = querysignaturehash + latlong;
        if (query.newerThan != null) {
            querysignaturehash = querysignaturehash + query.newerThan.toString();
        }
        if (query.olderThan != null) {
            querysignaturehash = querysignaturehash + query.olderThan.toString();
        }
        querysignaturehash = querysignaturehash + Boolean.toString(query.autoAdjust);
        if (query.radius != null) {
            querysignaturehash = querysignaturehash + Float.toString(query.radius);
        }
        int hashsignature = querysignaturehash.hashCode();

        return hashsignature;
    }
}
