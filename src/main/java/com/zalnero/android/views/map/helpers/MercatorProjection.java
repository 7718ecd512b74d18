package com.zalnero.android.views.map.helpers;

import android.graphics.Point;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/**
 * Helper methods for the Mercator projection: conversions between geographic coordinates, pixels and tiles.
 */
public final class MercatorProjection {
	// 180° to rad:
	private static final double DEG_TO_RAD = Math.PI / 180.0;

	/**
	 * Equatorial circumference of the earth in meters.
	 */
	public static final double EARTH_CIRCUMFERENCE = 40075016.686;

	/**
	 * Mercator latitude limit. At ±85.0511° the projected y reaches exactly 0 or 1, which makes
	 * the world map square.
	 */
	public static final double LATITUDE_MAX = 85.05112877980659;
	public static final double LATITUDE_MIN = -85.05112877980659;
	public static final double LONGITUDE_MAX = 180;
	public static final double LONGITUDE_MIN = -180;

	// Pi * 2:
	private static final double PI_TIMES_TWO = Math.PI * 2.0;

	/**
	 * The tile width and the tile height in pixels. Each tile is supposed to be a square; therefore we can use one
	 * constant for both the width and the height. This number has to be a power of two and a multiple of 4.
	 */
	public final static int TILE_SIZE = 256;

	/**
	 * Calculates the ground resolution for a given latitude and zoom level. The ground resolution indicates the size of
	 * a pixel in meters at the given latitude.
	 * 
	 * @param latitude
	 *            the latitude in degrees.
	 * @param zoomLevel
	 *            the zoom level.
	 * @return the ground resolution at the latitude.
	 */
	public static double calculateGroundResolution(double latitude, byte zoomLevel) {
		// The long shift keeps 256 << zoom from overflowing an int at zoom 23 and above. At zoom 0
		// on the equator this gives 40075016.686 / 256 ≈ 156543 m per pixel.
		return Math.cos(latitude * DEG_TO_RAD) * EARTH_CIRCUMFERENCE / ((long) TILE_SIZE << zoomLevel);
	}

	/**
	 * Converts a latitude coordinate (in degrees) to a pixel Y coordinate at a certain zoom level.
	 * 
	 * @param latitude
	 *            the latitude coordinate that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the coordinate should be converted.
	 * @return the pixel Y coordinate of the latitude value.
	 */
	public static double latitudeToPixelY(double latitude, byte zoomLevel) {
		double sinLatitude = Math.sin(latitude * DEG_TO_RAD);
		// Latitude 0 gives 0.5 * mapSize, e.g. 256 at zoom 1 (512 px). Past ±LATITUDE_MAX the
		// result leaves 0..mapSize, and ±90° gives an infinity, so clamp with limitLatitude first.
		return (0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4.0 * Math.PI)) * ((long) TILE_SIZE << zoomLevel);
	}

	/**
	 * @deprecated
	 * @param mapPosition
	 * @return
	 */
	@Deprecated
	public static double latitudeToPixelY(MapPosition mapPosition) {
		double sinLatitude = Math.sin(mapPosition.getLatitude() * DEG_TO_RAD);

	    // Same formula as latitudeToPixelY(double, byte), with the zoom read from the position.
	    return  (0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) /
	   (4.0 *  Math.PI)) * (256L << mapPosition.zoomLevel);
	}

	/**
	 * Converts a latitude coordinate (in degrees) to a relative Y coordinate independent of the zoom level.
	 * 
	 * @param latitude
	 * @return
	 */
	public static double latitudeToY(double latitude) {
		double sinLatitude = Math.sin(latitude * DEG_TO_RAD);

        // Fraction of the map height: 0 at LATITUDE_MAX, 0.5 at the equator, 1 at LATITUDE_MIN.
        return (0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4.0*Math.PI));
	}

	/**
	 * Converts a latitude coordinate (in degrees) to a tile Y number at a certain zoom level.
	 * 
	 * @param latitude
	 *            the latitude coordinate that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the coordinate should be converted.
	 * @return the tile Y number of the latitude value.
	 */
	public static long latitudeToTileY(double latitude, byte zoomLevel) {
		return pixelYToTileY(latitudeToPixelY(latitude, zoomLevel), zoomLevel);
	}
	
	/** Restricts a latitude coordinate to the range from -85.05112877980659 to +85.05112877980659.
	 * @param latitude the latitude to be limited
	 * @return the limited latitude
	 */
	public static double limitLatitude(double latitude) {
		return Math.max(Math.min(latitude, LATITUDE_MAX), LATITUDE_MIN);
	}
	
	/** Restricts a longitude coordinate to the range from -180.0 to +180.0.
	 * @param longitude the longitude to be limited
	 * @return the limited longitude
	 */
	public static double limitLongitude(double longitude) {
		return Math.max(Math.min(longitude, LONGITUDE_MAX), LONGITUDE_MIN);
	}

	/** Wraps a longitude coordinate to the range from -180.0 to +180.0
	 * @param longitude the longitude to be wrapped
	 * @return the limited longitude
	 */
	public static double wrapLongitude(double longitude) {
		// wrap values smaller than -180.0
		if (longitude < LONGITUDE_MIN) {
			// Wraps one turn only, then clamps: -190 becomes 170, but -600 becomes -240 and clamps
			// to -180.
			longitude = limitLongitude(360.0 + longitude);
		}
		// wrap values greater than 180.0
		else if (longitude > LONGITUDE_MAX) {
			longitude = limitLongitude(longitude - 360.0);
		}
		// return other values unchanged
		return longitude;
	}

	/**
	 * Converts a longitude coordinate (in degrees) to a pixel X coordinate at a certain zoom level.
	 * 
	 * @param longitude
	 *            the longitude coordinate that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the coordinate should be converted.
	 * @return the pixel X coordinate of the longitude value.
	 * @see #pixelXToLongitude(double, byte)
	 */
	public static double longitudeToPixelX(double longitude, byte zoomLevel) {
		// Longitude 0 at zoom 0 gives 128, the middle of the 256 px map.
		return (longitude + 180) / 360 * ((long) TILE_SIZE << zoomLevel);
	}

	/**
	 * @deprecated
	 *
	 * @param mapPosition
	 * @return
	 */
	@Deprecated
	public static double longitudeToPixelX(MapPosition mapPosition) {
		return (mapPosition.getLongitude() + 180) / 360 * (256L << mapPosition.zoomLevel);
	}

	public static double longitudeToX(double longitude) {
		return (longitude + 180) / 360;
	}

	/**
	 * Converts a longitude coordinate (in degrees) to the tile X number at a certain zoom level.
	 * 
	 * @param longitude
	 *            the longitude coordinate that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the coordinate should be converted.
	 * @return the tile X number of the longitude value.
	 */
	public static long longitudeToTileX(double longitude, byte zoomLevel) {
		return pixelXToTileX(longitudeToPixelX(longitude, zoomLevel), zoomLevel);
	}

	/**
	 * Converts a pixel X coordinate at a certain zoom level to a longitude coordinate.
	 * 
	 * @param pixelX
	 *            the pixel X coordinate that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the coordinate should be converted.
	 * @return the longitude value of the pixel X coordinate.
	 * @see #longitudeToPixelX(double, byte)
	 */
	public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
		// Inverse of longitudeToPixelX. Pixels outside 0..mapSize give longitudes beyond ±180
		// without clamping.
		double mapSize = (long) TILE_SIZE << zoomLevel;
		return 360 * ((pixelX / mapSize) - 0.5);
	}

	/**
	 * Converts a pixel X coordinate to the tile X number.
	 * 
	 * @param pixelX
	 *            the pixel X coordinate that should be converted.
	 * @return the tile X number.
	 */
	public static int pixelXToTileX(double pixelX, byte zoomLevel) {
		// Clamped to 0..2^zoom-1 so that the right edge still maps to the last tile. At zoom 2,
		// pixel 1024 gives 4, which clamps to 3.
		return (int) Math.min(Math.max(pixelX / TILE_SIZE, 0), Math.pow(2, zoomLevel) - 1);
	}

	/**
	 * Converts a pixel Y coordinate at a certain zoom level to a latitude coordinate.
	 * 
	 * @param pixelY
	 *            the pixel Y coordinate that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the coordinate should be converted.
	 * @return the latitude value of the pixel Y coordinate.
	 */
	public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
		double mapSize = (long) TILE_SIZE << zoomLevel;
		double y = 0.5 - (pixelY / mapSize);
		// Inverse of latitudeToPixelY. Pixel 0 gives LATITUDE_MAX and mapSize / 2 gives 0°.
		return 90 - 360 * Math.atan(Math.exp(-y * PI_TIMES_TWO)) / Math.PI;
	}

	/**
	 * Converts a pixel Y coordinate to the tile Y number.
	 * 
	 * @param pixelY
	 *            the pixel Y coordinate that should be converted.
	 * @return the tile Y number.
	 */
	public static int pixelYToTileY(double pixelY, byte zoomLevel) {
		return (int) Math.min(Math.max(pixelY / TILE_SIZE, 0), Math.pow(2, zoomLevel) - 1);
	}

	/**
	 * Converts a tile X number at a certain zoom level to a longitude coordinate.
	 * 
	 * @param tileX
	 *            the tile X number that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the number should be converted.
	 * @return the longitude value of the tile X number.
	 */
	public static double tileXToLongitude(long tileX, byte zoomLevel) {
		// Gives the longitude of the tile's left edge.
		return pixelXToLongitude(tileX * TILE_SIZE, zoomLevel);
	}

	/**
	 * Converts a tile Y number at a certain zoom level to a latitude coordinate.
	 * 
	 * @param tileY
	 *            the tile Y number that should be converted.
	 * @param zoomLevel
	 *            the zoom level at which the number should be converted.
	 * @return the latitude value of the tile Y number.
	 */
	public static double tileYToLatitude(long tileY, byte zoomLevel) {
		// Gives the latitude of the tile's top edge.
		return pixelYToLatitude(tileY * TILE_SIZE, zoomLevel);
	}

	/**
	 * Returns the pixel position of the geopoint at the given zoom level. The origin is the top left.
	 * 
	 * @param geopoint
	 *            the geopoint
	 * @param z
	 *            the zoomlevel
	 * @param reuse
	 *            point to fill in, or null to create a new one
	 * @return the pixel position of the geopoint
	 */
	public static Point projectPoint(GeoPoint geopoint, byte z, Point reuse) {
		Point p;
		// A passed-in point is overwritten, which avoids an allocation on every call.
		if (reuse == null) {
			p = new Point();
		} else {
			p = reuse;
		}

		// The casts truncate toward zero. From zoom 23 the pixel values can exceed
		// Integer.MAX_VALUE and saturate there.
		p.x = (int) MercatorProjection.longitudeToPixelX(geopoint.getLongitude(), z);
		p.y = (int) MercatorProjection.latitudeToPixelY(geopoint.getLatitude(), z);

		return p;
	}

	/**
	 * Constructor to prevent instantiation from outside this class.
	 */
	private MercatorProjection() {
		// Throws so that even a reflective call cannot create an instance.
		throw new IllegalStateException();
	}
}
