/*
 * Parameters for an annotation list update: scan location, EUpdateTypes kind, range, auto-range
 * flag, and begin and last dates.
 */
package com.zalnero.android.views.events;

import com.zalnero.android.placeandlocation.locationscanners.ClientLocationScanResult;
import com.zalnero.android.views.EUpdateTypes;

import java.util.Date;

public class AnnotationsListUpdateRQ {
	public ClientLocationScanResult location;
	public EUpdateTypes updatetype;
	public float range;
	public boolean autoRangeAdjustment;
	public Date begindate;
	public Date lasttdatetillupdate;

}
