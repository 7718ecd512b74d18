package com.velnovan.graphapi;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents a symbol which is searchable in the Twitter stream. 
 * This can be for example a hashtag or a Twitter entity like a company name.
 * A string is converted to a symbol during the preprocessing. A normalization and mapping of input strings to symbols is applied.
 *
 */
public class SearchableSymbol {

	/**
	 * The symbol is the normalized user input e.g. symbol BAYER can match company name "Bayer AG" from the user input string
	 */
	

	public String symbol;
	/**
	 * The output output name is a human readable display name that can be attached as attribute to Twitter records.
	 * e.g. custom company logos are attached to Twitter records where your symbol mentions one of the companies of your interest
	 */
	
	public String outputName;
	/**
	 * Types describe where the symbol should be evaluated by the Twitter preprocessor e.g. in Hashtags
	 * @see Type
	 */
	
	public List<String> types;
	
	/**
	 * The no-arg constructor leaves symbol, types and outputName null, so outputName() returns
	 * null until a field is set.
	 */
	public SearchableSymbol(){}
	public SearchableSymbol(String symbolToSearch, String ... types)
	{
		this.symbol = symbolToSearch;
		// Arrays.asList gives a fixed-size list over the varargs array, so add or remove throws;
		// passing no types gives an empty list.
		this.types = Arrays.asList(types);		
	}
	public void setSpecialoutputName(String outputName){
		this.outputName = outputName;
	}
	
	public String outputName(){
		// Falls back to symbol when no special name is set or it is empty, e.g. symbol "BAYER"
		// with no output name returns "BAYER".
		return outputName!=null && !outputName.equals("")?outputName:symbol;
	}
	
	/**
	 * The symbols need to be roughly evaluated in the data stream.
	 * For example the company name "Example Analytics" should be matched by the user input "ExampleAnalytics".
	 * A rough matching exists for various types.
	 * Types are defined here:
	 *
	 */
	public enum Type{
		/**
		 *  hashtag the symbol may contain a # sign.
		 *  If the symbol does not contain a # sign the symbol is evaluated in hashtags
		 */
		hashtag,
		/**
		 * A unique hashtag that previously not found between all hashtags in the dataset
		 */
		uniqueHashTagStart,
		/**
		 * Twitter entity e.g. financial symbols, company names, etc...
		 */
	    twitterentity,
	    /**
	     * unique string case insensitive meaning that is at least contained in one unique string in the data set
	     */
		uniqueCaseInsensitiveString,
		/**
		 * Unique string found case sensitive meaning that is at least contained in one unique string in the data set
		 */
		uniqueCaseSensitiveString,
		
		/**
		 * Financial Symbol
		 */
		financialSymbol,
		}
}
