/*
 * Reads a scan result that lists wireless routers. Each Router element under RouterList becomes a
 * tagWifiRouter, and the list is exposed by index and count.
 */
package com.quabebex.p2pmaster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_WifiRouterList extends XmlAckBase
{
	/**
	 * Filled by Parse in document order; nothing in this class removes entries, so each Parse adds
	 * to what earlier calls stored.
	 */
	List<tagWifiRouter> m_lstRouter = new ArrayList<tagWifiRouter>();
	public static String TAG = "XmlAck_WifiRouterList";
	
	public tagWifiRouter GetRouter(int idx)
	{
		// Throws IndexOutOfBoundsException for idx outside 0 to GetItemCount() - 1.
		return m_lstRouter.get(idx);
	}
	public int GetItemCount()
	{
		return m_lstRouter.size();
	}
	
	@Override
	public int Parse(String xmlAck)	{
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    // Without a RouterList element this is null, and the next call throws, so no router is
		    // added.
		    Element RouterList = Result.element("RouterList");
		    for (Iterator<Element> it = RouterList.elementIterator("Router"); it.hasNext();) {
	    	    Element Router = it.next();
	    	    
	    	    tagWifiRouter item = new tagWifiRouter();
	    	    
	    	    item.Ssid = Router.elementText("Ssid");
	    	    // Channel and Signal must be integers. A router with a non-numeric value ends the
	    	    // loop: routers before it stay, and it and all later ones are skipped.
	    	    item.Channel =  Integer.parseInt(Router.elementText("Channel"));
	    	    item.Auth = Router.elementText("Auth");
	    	    item.Encrypt = Router.elementText("Encrypt");
	    	    item.ExtCH = Router.elementText("ExtCH");
	    	    item.Mac = Router.elementText("Mac");
	    	    item.Signal = Integer.parseInt(Router.elementText("Signal"));
	    	    // True only when the text is exactly 1; a missing SupportWPS also ends the loop.
	    	    item.SupportWPS = (Router.elementText("SupportWPS").compareTo("1")==0);
	    	    m_lstRouter.add(item);
	    	}
		    
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
		
	}
	
	/*
	<Result>
	<Success>1</Success>
	<CanConfig>1</CanConfig>
	<RouterList>
	<Router><Ssid></Ssid><Channel>11</Channel><Auth>psk2</Auth><Encrypt>aes</Encrypt><ExtCH>None</ExtCH><Mac></Mac><Signal>31</Signal><SupportWPS>1</SupportWPS></Router>
	<Router><Ssid></Ssid><Channel>1</Channel><Auth>psk2</Auth><Encrypt>aes</Encrypt><ExtCH>Below</ExtCH><Mac></Mac><Signal>71</Signal><SupportWPS>1</SupportWPS></Router>
	</RouterList>
	</Result>
	*/
	
}
