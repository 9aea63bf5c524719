/*
 * Holds a single helper that cuts a file name at its last dot.
 */
package com.quabebex.p2pmaster;

public class FileTool {
	/**
	 * The extension with its leading dot, for example ".avi" for "a.b.avi", or "" when the name
	 * has none.
	 */
	public static String getFileExt(String filename) {
		int pos = filename.lastIndexOf('.');
		return (pos == -1) ? "" : filename.substring(pos);
	}
}
