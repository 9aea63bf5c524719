/*
 * Reads a wireless settings reply. It holds enable and connection flags, a scan time, the chosen
 * network's Mac, Ssid and AccessPoint, the channel, authentication and encryption names, and the
 * password.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_Wifi extends XmlAckBase {
	/*
	<Result>
	<Success>1</Success>
	<CanConfig>1</CanConfig>
	<Enable>1</Enable>
	<ScanTime>0</ScanTime>
	<Mac></Mac>
	<Ssid></Ssid>
	<Channel></Channel>
	<ShowChannel>1</ShowChannel>
	<AccessPoint></AccessPoint>
	<Connected>1</Connected>
	<AuthMode></AuthMode>
	<EncrypType></EncrypType>
	<Password></Password>
	</Result>
	*/
	
	public boolean Enable;
	public int ScanTime;
	public String Mac;
	public String Ssid;
	/**
	 * Kept as text, unlike tagWifiRouter.Channel, which is parsed as an int.
	 */
	public String Channel;
	public boolean ShowChannel;
	public String AccessPoint;
	public boolean Connected;
	public String AuthMode;
	public String EncrypType;
	public String Password;
	
	@Override
	public void Reset() {
		super.Reset();
		
		Enable = false;
		ScanTime = 0;
		Mac = "";
		Ssid = "";
		Channel = "";
		ShowChannel = false;
		AccessPoint = "";
		Connected = false;
		AuthMode = "";
		EncrypType = "";
		Password = "";
		
	}
	
	@Override
		public int Parse(String xmlAck) {
			
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    // Enable is read first, so a reply without it throws before any other field changes,
		    // and everything keeps its Reset value apart from the base flags.
		    Enable = Result.elementText("Enable").compareTo("1")==0;		    
		    // ScanTime must be a plain integer; otherwise parsing stops here with only Enable
		    // updated.
		    ScanTime = Integer.parseInt(Result.elementText("ScanTime"));
		    Mac = Result.elementText("Mac");
		    Ssid = Result.elementText("Ssid");
		    Channel = Result.elementText("Channel");		    
		    // True only for the exact text 1, as with Connected below.
		    ShowChannel = (Result.elementText("ShowChannel").compareTo("1")==0);		    
		    AccessPoint = Result.elementText("AccessPoint");
		    Connected = (Result.elementText("Connected").compareTo("1")==0);		    
		    AuthMode = Result.elementText("AuthMode");
		    EncrypType = Result.elementText("EncrypType");
		    Password = Result.elementText("Password");
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	

}
