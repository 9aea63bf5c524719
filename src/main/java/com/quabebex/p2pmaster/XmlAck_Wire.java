/*
 * Reads a wired network reply: cable state, Mac, an IP block with address, style, subnet mask and
 * gateway, two DNS entries and a port.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_Wire extends XmlAckBase {
	/* <Result>
	<Success>1</Success>
	<CanConfig>1</CanConfig>
	<CableConnect>1</CableConnect>
	<Mac></Mac>
	<IP>
	<IP>dhcp</IP>
	<Style>dhcp</Style>
	<SubnetMask>255.255.255.0</SubnetMask>
	<Gateway>192.168.66.1</Gateway>
	</IP>
	<DNS>
	<Dns0>192.168.0.1</Dns0>
	<Dns1>0.0.0.0</Dns1>
	</DNS>
	<Port>80</Port>
	</Result> */
	
	public boolean CableConnect;
	public String Mac;
	public String Style;
	/**
	 * Filled from the inner IP element nested inside the IP block of the same name.
	 */
	public String ip;
	public String SubnetMask;
	public String Gateway;
	public String Dns0;
	public String Dns1;
	public int port;
					
	@Override
	public void Reset() {
		super.Reset();
		
		CableConnect = false;
		Mac = "";
		Style = "";
		ip = "";
		SubnetMask = "";
		Gateway = "";
		Dns0 = "";
		Dns1 = "";
		// Stays 0 whenever parsing stops before the Port element.
		port = 0;
		
	}
	
	@Override
	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    CableConnect = (Result.elementText("CableConnect").compareTo("1")==0);
		    Mac = Result.elementText("Mac");		    
		    
		    // This finds the outer IP block; the address is its inner IP child, so the same name
		    // refers to two levels.
		    Element IP = Result.element("IP");
		    ip = IP.elementText("IP");
		    Style = IP.elementText("Style");
		    SubnetMask = IP.elementText("SubnetMask");
		    Gateway = IP.elementText("Gateway");
		    
		    // If DNS is missing the next line throws, leaving Dns0, Dns1 and port at their Reset
		    // values while the IP fields are already set.
		    Element DNS = Result.element("DNS");
		    Dns0 = DNS.elementText("Dns0");
		    Dns1 = DNS.elementText("Dns1"); 
		    
		    // Read last, so any earlier failure leaves it at 0.
		    port = Integer.parseInt(Result.elementText("Port"));
		    
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
}
