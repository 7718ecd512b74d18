/*
 * Holds one public transport line as a plain data object. Jackson reads and writes its public
 * fields directly and ignores unknown JSON properties, and the no-argument constructor exists for
 * that deserialization.
 */
package com.zalnero.placeandlocation.publictransport;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Line {
	public TransportProduct transportProduct;
	public String label;
	public String name;
	public String network;
	public String id;
	
	public Line() {
	}
	/**
	 * Parameters come in the order id, network, product, label, name, which differs from the field
	 * order, so check argument positions when calling.
	 */
	public Line(String lineid,
			String network,
			TransportProduct linetransportproduct,
			String linelabel,
			String linename) {
		super();
		this.transportProduct = linetransportproduct;
		this.label = linelabel;
		this.name = linename;
		this.network = network;
		this.id = lineid;
	}

	
}
