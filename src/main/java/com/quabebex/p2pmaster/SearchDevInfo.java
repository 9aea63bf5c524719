/*
 * Holds one search result: the IP, UID and port as parsed strings, and whether the device is
 * already added.
 */
package com.quabebex.p2pmaster;

final class SearchDevInfo {
	public String mIP;
	public String mUid;
	public String mPort;
	public boolean mHasAdd;
}
