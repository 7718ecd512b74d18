/*
 * Maps an index where higher means worse onto five bands (up to 25, up to 50, up to 75, up to 100,
 * above 100) and returns either a localized label, looked up by resource name through
 * OSMTranslationAndFormattingUtil, or a fixed RGB color as a number. The overall variants first
 * take the larger of an air-quality and a noise index, so the worse of the two picks the band.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import com.zalnero.android.placeandlocation.openstreetmaps.OSMTranslationAndFormattingUtil;

public class AirQualityUtil {
/**
 * Bands are checked from lowest upward, so each value lands in the first band whose upper bound it
 * does not exceed, e.g. 26 gives "low" and 100 gives "high".
 */
public static String airqualityIndexToHumanReadable(int millis){
	if (millis<=25){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("very_low");
	}
	if (millis<=50){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("low");
	}
	if (millis<=75){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("middle");
	}
	if (millis<=100){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("high");
	}
	if (millis>100){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("very_high");
	}		
	return "unknown";	
}
	/**
	 * Uses the same band bounds as airqualityIndexToHumanReadable, so a label and its color always
	 * match for the same index.
	 */
	public static long airqualityIndexColor(int millis){
		String colorstring="000000";
		if (millis<=25){
			// green
			colorstring="77bd66";
		}else if (millis<=50){
			// yellow/green
			colorstring="b8cf37";
		}else if (millis<=75){
			// yellow (like traffic light)
			colorstring="eec200";
		}else if (millis<=100){
			// orange
			colorstring="f89200";
		}else if (millis>100) {
			// red
			colorstring="970011";
		}
		String subs=colorstring.substring(0,6);
		// Parses the six hex digits as one number holding only the red, green and blue bytes, e.g.
		// "77bd66" becomes 7847270.
		long argb=Long.parseLong(subs,16);
		return argb;
	}

// the higher the worse
public static String overallQuality(int airqualityindex,int noiseindex){
	int millis=airqualityindex;
	if (noiseindex>airqualityindex){
		millis=noiseindex;
	}
	if (millis<=25){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("very_good");
	}
	if (millis<=50){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("good");
	}
	if (millis<=75){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("middle");
	}
	if (millis<=100){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("bad");
	}
	if (millis>100){
		return OSMTranslationAndFormattingUtil.getStringResourceByName("very_bad");
	}
	return "ok";
}

/**
 * Picks the worse index in the same way as overallQuality, then applies the color bands of
 * airqualityIndexColor.
 */
public static long overallQualityColor(int airqualityindex,int noiseindex){
	int millis=airqualityindex;
	if (noiseindex>airqualityindex){
		millis=noiseindex;
	}
	String colorstring="000000";
	if (millis<=25){
		// green
		colorstring="77bd66";
	}else if (millis<=50){
		// yellow/green
		colorstring="b8cf37";
	}else if (millis<=75){
		// yellow (like traffic light)
		colorstring="eec200";
	}else if (millis<=100){
		// orange
		colorstring="f89200";
	}else if (millis>100) {
		// red
		colorstring="970011";
	}
	String subs=colorstring.substring(0,6);
	long argb=Long.parseLong(subs,16);
	return argb;	
}
}
