/*
 * Holds a symbol together with a type string and an untyped details object; the no-argument
 * constructor leaves all three null.
 */
package com.velnovan.graphapi;

public class SymbolDetails {

	public String symbol;
	
	public String type;
	
	public Object details;

	public SymbolDetails(
			) {
		super();
	}

	public SymbolDetails(
			String symbol,
			String type,
			Object details) {
		super();
		this.symbol = symbol;
		this.type = type;
		this.details = details;
	}

	
	
}
