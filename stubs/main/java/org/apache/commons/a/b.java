package org.apache.commons.a;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for commons' StringEscapeUtils: hands on to commons-lang3.
 */
public class b
{
	public static String a(String value)
	{
		return StringEscapeUtils.unescapeJava(value);
	}
}
