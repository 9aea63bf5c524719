/*
 * Reads a mail settings reply with server, port, sender, password, receiver and a NeedAuth switch.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_Smtp extends XmlAckBase {
	/*
	<Result>
	<Success>1</Success>
	<CanConfig>1</CanConfig>
	<Server></Server>
	<Port>25</Port>
	<Sender></Sender>
	<Password>b</Password>
	<Receiver></Receiver>
	<NeedAuth>1</NeedAuth>
	</Result>
	*/
	
	public String Server;
	public int Port;
	public String Sender;
	public String emailPassword;
	public String Receiver;
	public boolean NeedAuth;
	
	@Override
	public void Reset() {
		super.Reset();
		
		Server = "";
		// Port keeps 25 when its element is missing, because parseInt(null) throws and parsing
		// stops there, after Server has already been read.
		Port = 25;
		Sender = "";
		emailPassword = "";
		Receiver = "";
		NeedAuth = false;
	}
	
	@Override
	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    Server = Result.elementText("Server");
		    Port =  Integer.parseInt(Result.elementText("Port"));
		    Sender = Result.elementText("Sender");
		    // The reply element is named Password but is stored in emailPassword.
		    emailPassword = Result.elementText("Password");
		    Receiver = Result.elementText("Receiver");		    
		    NeedAuth = (Result.elementText("NeedAuth").compareTo("1")==0);		    
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
}
