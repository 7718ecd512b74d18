/*
 * Describes the serving mobile cell as JSON fields; neighbour cells reuse the same type in the
 * list, so the structure can nest.
 */
package com.zalnero.placeandlocation.locationdatatypes.cell;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The mobile cell the device is attached to, with its neighbour cells.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CellInfo {
	public String radio;
	public String scannerRadioType;
	public String mcc;
	public String mnc;
	public int lac;
	public int cid;
	public int psc;
	public int asu;
	public long timeStamp;
	/**
	 * Starts empty rather than null, but JSON carrying an explicit null still replaces it.
	 */
	public List<CellInfo> neighbourCellInfos = new ArrayList<CellInfo>();
}
