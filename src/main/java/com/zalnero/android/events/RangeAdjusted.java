package com.zalnero.android.events;

/**
 * This event is fired each time a user changes a ranksoft settings like range.
 * 
 *
 *
 */
public class RangeAdjusted {

	/**
	 * Plain public fields with no validation; range arrives exactly as the sender set it.
	 */
	public float range;
	public String viewid;
	public boolean isMaxRangeSelected;	
	public boolean autoRangeselected;
	
}
