package com.zalnero.placeandlocation.publictransport;

/**
 * The kind of vehicle a public transport line runs with, and the letter its line labels start with.
 */
public enum TransportProduct {
	HIGH_SPEED_TRAIN('I'), REGIONAL_TRAIN('R'), SUBURBAN_TRAIN('S'), SUBWAY('U'), TRAM('T'), BUS('B'), FERRY('F'), CABLECAR('C'), ON_DEMAND('P');

	public final char code;

	TransportProduct(char code) {
		this.code = code;
	}

	/** @return the product named (in any case) or coded by the text, or null */
	public static TransportProduct fromString(String text) {
		for (TransportProduct product : values()) {
			if (product.name().equalsIgnoreCase(text) || (text.length() == 1 && product.code == text.charAt(0))) {
				return product;
			}
		}
		return null;
	}
}
