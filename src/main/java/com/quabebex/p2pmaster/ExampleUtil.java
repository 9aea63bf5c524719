/*
 * Holds a single static check for null or blank strings.
 */
package com.quabebex.p2pmaster;

public class ExampleUtil {
	/**
	 * True for null and for text that is empty or only white space.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
