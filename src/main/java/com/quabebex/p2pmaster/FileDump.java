/*
 * The constructor opens the file for appending and keeps the stream open, so each Write adds to
 * whatever is already there.
 */
package com.quabebex.p2pmaster;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends raw data, such as captured audio, to a file for inspection.
 */
public class FileDump {
	private FileOutputStream mStream;

	public FileDump(String filepath) throws IOException {
		mStream = new FileOutputStream(filepath, true);
	}

	public void Write(byte[] data) {
		// Write errors are printed, not thrown, so the caller carries on.
		try {
			mStream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
