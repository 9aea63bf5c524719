/*
 * Reads a reply carrying a Name and a Greeting text on top of the base Success and CanConfig
 * flags.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_DevInfo extends XmlAckBase
{
	/*
	<Result>
	<Success>0</Success>
	<Name></Name>
	<Greeting></Greeting>
	</Result>
	*/
	
	public String Name;
	public String Greeting;
	
	
	@Override
	public void Reset()
	{
		super.Reset();
		// Empty until a Parse runs; a reply without these elements sets them to null instead.
		Name = "";
		Greeting = "";
	}
	
	@Override
	public int Parse(String xmlAck)
	{
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    Name = Result.elementText("Name");   		    
		    Greeting = Result.elementText("Greeting");
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
		
	}
}
