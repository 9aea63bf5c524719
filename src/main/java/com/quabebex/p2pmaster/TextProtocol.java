/*
 * Parse fills a map that GetString and GetInt then read, and each Parse starts from an empty map,
 * so a null text leaves nothing.
 */
package com.quabebex.p2pmaster;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the native library's texts: key=value lines joined by CR LF. A value runs to the end of
 * its line and may hold '='. A missing key reads as "" and as 0.
 */
public class TextProtocol {
	private Map<String, String> mValues = new HashMap<String, String>();

	public void Parse(String text) {
		mValues.clear();
		if (text == null) {
			return;
		}
		for (String line : text.split("\r\n")) {
			// Lines without '=' or with an empty key are skipped, and a repeated key keeps its
			// last value.
			int pos = line.indexOf('=');
			if (pos > 0) {
				mValues.put(line.substring(0, pos), line.substring(pos + 1));
			}
		}
	}

	public String GetString(String key) {
		String value = mValues.get(key);
		return value == null ? "" : value;
	}

	public int GetInt(String key) {
		try {
			// Text that isn't a whole integer after trimming, "" included, reads as 0.
			return Integer.parseInt(GetString(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
