/*
 * Stand-in for net.sf.junidecode.Junidecode: the same library is served under the name
 * net.gcardone.junidecode, to which this hands on.
 */
package net.sf.junidecode;

public final class Junidecode {

	private Junidecode() {
	}

	/** @return the text transliterated to ASCII */
	public static String unidecode(String text) {
		return net.gcardone.junidecode.Junidecode.unidecode(text);
	}
}
