/*
 * Plain holder for one scanned router, filled by XmlAck_WifiRouterList.Parse without checks on the
 * values.
 */
package com.quabebex.p2pmaster;

class tagWifiRouter
{
	/*
	<Router />
	<Ssid></Ssid>
	<Channel>0</Channel>
	<Auth></Auth>
	<Encrypt></Encrypt>
	<ExtCH></ExtCH>
	<Mac></Mac>
	<Signal>0</Signal>
	<SupportWPS></SupportWPS>
	*/
	
	public String Ssid;
	/**
	 * Parsed from the Channel element with Integer.parseInt, so it is always a whole number.
	 */
	public int Channel;
	public String Auth;
	public String Encrypt;
	public String ExtCH;
	public String Mac;
	/**
	 * Parsed as an int on whatever scale the reply uses; SupportWPS below is true only for the
	 * text 1.
	 */
	public int Signal;
	public boolean SupportWPS;
}
