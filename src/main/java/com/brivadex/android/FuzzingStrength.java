package com.brivadex.android;

/**
 * 
 * Labels for the range patterns used
 * 
 *
 */

public enum FuzzingStrength {
	/** The normal - range labels */
	NORMAL, 
	/** The strong - range labels */
	STRONG, 
	/** The exceptional - range labels */
	EXTREME,
}
