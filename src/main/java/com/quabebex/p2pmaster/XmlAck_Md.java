/*
 * Reads the Md settings reply. It holds an enable flag, switches for FTP, HTTP and email alarms,
 * an email interval, the numeric Sensitivity and Duration values, a WeekHourCfg string and a mask
 * built from three parts.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_Md extends XmlAckBase {
	/*
	<Result>
	<Success>1</Success>
	<CanConfig>1</CanConfig>
	<Enable>1</Enable>
	<FtpAlarm>1</FtpAlarm>
	<HttpAlarm>1</HttpAlarm>
	<EmailAlarm>1</EmailAlarm>
	<EmailAlarmInterval>10</EmailAlarmInterval>
	<Sensitivity>30</Sensitivity>
	<Duration>30</Duration>
	<WeekHourCfg><![CDATA[111111111111111111111111111111111111111111111111111111111111111111111111111111111111]]></WeekHourCfg>
	<Mask0>FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF</Mask0>
	<Mask1>FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF</Mask1>
	<Mask2>FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF</Mask2>
	</Result>
	*/
	
	public boolean Enable;
	public boolean FtpAlarm;
	public boolean HttpAlarm;
	public boolean EmailAlarm;
	public int EmailAlarmInterval;
	public int Sensitivity;
	public int Duration;
	public String WeekHourCfg;
	/**
	 * Mask0, Mask1 and Mask2 joined in that order into one string, kept as text and not
	 * interpreted here.
	 */
	public String Mask;	
	
	@Override
	public void Reset()	{		
		super.Reset();
		
		Enable = false;
		FtpAlarm = false;
		HttpAlarm = false;
		EmailAlarm = false;
		// These values remain wherever parsing stops early. Elements are read top to bottom, so a
		// failure at Enable leaves every field here unchanged.
		EmailAlarmInterval = 60;
		Sensitivity = 20;
		Duration = 30;
		WeekHourCfg = "";
		Mask = "";
		
		
	}
	
	@Override
	public int Parse(String xmlAck)	{
		super.Parse(xmlAck);
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    // Each boolean is true only when its text is exactly 1; a missing element throws here
		    // and ends parsing.
		    Enable = Result.elementText("Enable").compareTo("1")==0;
		    FtpAlarm = Result.elementText("FtpAlarm").compareTo("1")==0;
		    HttpAlarm = Result.elementText("HttpAlarm").compareTo("1")==0;
		    EmailAlarm = Result.elementText("EmailAlarm").compareTo("1")==0;
		    EmailAlarmInterval = Integer.parseInt(Result.elementText("EmailAlarmInterval"));
		    Sensitivity = Integer.parseInt(Result.elementText("Sensitivity"));
		    Duration = Integer.parseInt(Result.elementText("Duration"));
		    // Taken as raw text, CDATA content included, with no length check.
		    WeekHourCfg = Result.elementText("WeekHourCfg");		    
		    Mask = Result.elementText("Mask0") +  Result.elementText("Mask1") +  Result.elementText("Mask2");
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}

}
