/*
 * Reads a reply holding a single Url text besides the base flags.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_HttpAlarm extends XmlAckBase {
	/*
		<Result>
		<Success>1</Success>
		<CanConfig>1</CanConfig>
		<Url>http://192.168.66.8/a.aspx</Url>
		</Result>
	*/
	
	public String Url;
	
	@Override
	public void Reset()	{
		super.Reset();
		
		Url = "";
	}
	
	@Override
	public int Parse(String xmlAck)	{
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    // Becomes null when the reply has no Url element, replacing the empty value from
		    // Reset.
		    Url = Result.elementText("Url");
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}

}
