/*
 * Reads an upload settings reply with server, port, user, password, directory, a timed-upload
 * switch and its interval.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_Ftp extends XmlAckBase {
	/*
		<Result>
		<Success>1</Success>
		<CanConfig>1</CanConfig>
		<Server>192.168.66.8</Server>
		<Port>21</Port>
		<User>a</User>
		<Password>b</Password>
		<Dir>/c/</Dir>
		<TimeUpload>1</TimeUpload>
		<Interval>300</Interval>
		</Result>
	*/
	
	public String Server;
	public int Port;
	public String User;
	public String ftpPassword;
	public String Dir;
	public boolean TimeUpload;
	public int Interval;
		
	@Override
	public void Reset()	{
		super.Reset();
		Server = "";
		// Port and Interval keep these defaults when their elements are missing, because parseInt
		// then throws and parsing stops. String fields read before that point become null instead.
		Port = 21;
		User = "";
		ftpPassword = "";
		Dir = "";
		TimeUpload = false;
		Interval = 60;
	}
	
	@Override
	public int Parse(String xmlAck)	{
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    Server = Result.elementText("Server");
		    Port =  Integer.parseInt(Result.elementText("Port"));
		    User = Result.elementText("User");
		    // The reply's Password element is stored in ftpPassword.
		    ftpPassword = Result.elementText("Password");
		    Dir = Result.elementText("Dir");
		    // True only for the exact text 1; any other text, such as "true", reads as false.
		    TimeUpload = (Result.elementText("TimeUpload").compareTo("1")==0);
		    Interval = Integer.parseInt(Result.elementText("Interval"));
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	

}
