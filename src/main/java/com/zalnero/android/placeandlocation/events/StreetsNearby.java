/*
 * Event carrying nearby street names. The list starts empty rather than null.
 */
package com.zalnero.android.placeandlocation.events;

import java.util.ArrayList;
import java.util.List;

public class StreetsNearby 
{
	public List<String> nearstreets=new ArrayList<String>();
}
