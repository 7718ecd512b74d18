/*
 * Holds a question as three public strings, with no logic attached.
 */
package com.zalnero.push;

public class PushUserQuestion {
	public String questionType;
	public String question;
	public String resultAddress;
}
