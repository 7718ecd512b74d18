package com.velnovan.graphapi;

import java.io.Serializable;
import java.util.Set;

/**
 * A Symbol aggregation directive defines the aggregation of symbols to a symbol.
 * This is especially important for businesses and public companies and using the Twitter stream as for news collection
 *
 */
public class SymbolAggregationDirective implements Serializable{

	public String symbol;
	
	/**
	 * Several symbols may be listed here; a set holds each target once.
	 */
	public Set<String> aggregatesTo;
	
	public SymbolAggregationDirective()
	{}
	public SymbolAggregationDirective(
			String symbol,
			Set<String> aggregatesTo) {
		this.symbol = symbol;
		// The caller's set is kept by reference, so later changes to it show through here.
		this.aggregatesTo = aggregatesTo;
	}
	public String getSymbol()
	{
		return this.symbol;
	}
	
	
}
