package com.dorrovo.v3x;

import org.apache.commons.lang3.StringEscapeUtils;

public class Utils
{
	/**
	 * Java escapes such as \n, \" and \u00e9 become the characters they stand for.
	 */
	public static String unescapeJava(String value)
	{
		// A null value gives null, as in StringEscapeUtils.
		return StringEscapeUtils.unescapeJava(value);
	}
}
