/*
 * Two string helpers for ajax requests: one reduces a request url to its page name, and the other
 * encodes query values.
 */
package com.quabebex.p2pmaster;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpTool {
	/**
	 * The page name of an ajax url, without its query and leading '/': for example
	 * "/FolderContent.xml?Folder=/sd" gives "FolderContent.xml".
	 */
	public static String GetUri(String url) {
		int pos = url.indexOf('?');
		String uri = (pos == -1) ? url : url.substring(0, pos);
		// Every leading slash is removed, so "//a.xml" also gives "a.xml".
		while (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		return uri;
	}

	/**
	 * Encodes a query value as JavaScript's encodeURIComponent does: UTF-8, and only
	 * A-Z a-z 0-9 - _ . ! ~ * ' ( ) are left as they are.
	 */
	public static String encodeURIComponent(String s) {
		try {
			// URLEncoder writes a space as '+' and escapes ! ' ( ) ~; the replacements undo these,
			// so "p&ss word" gives "p%26ss%20word".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
