package com.quabebex.p2pmaster;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.dom4j.Element;

public class XmlAck_WifiRouterList extends XmlAckBase
{
	private static Document parseXml(String text) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// the underlying parser does not offer these features
		}
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(text));
	}
	
	List<tagWifiRouter> m_lstRouter = new ArrayList<tagWifiRouter>();
	public static String TAG = "XmlAck_WifiRouterList";
	
	public tagWifiRouter GetRouter(int idx)
	{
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
		    Document doc = parseXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    Element RouterList = Result.element("RouterList");
		    for (Iterator<Element> it = RouterList.elementIterator("Router"); it.hasNext();) {
	    	    Element Router = it.next();
	    	    
	    	    tagWifiRouter item = new tagWifiRouter();
	    	    
	    	    item.Ssid = Router.elementText("Ssid");
	    	    item.Channel =  Integer.parseInt(Router.elementText("Channel"));
	    	    item.Auth = Router.elementText("Auth");
	    	    item.Encrypt = Router.elementText("Encrypt");
	    	    item.ExtCH = Router.elementText("ExtCH");
	    	    item.Mac = Router.elementText("Mac");
	    	    item.Signal = Integer.parseInt(Router.elementText("Signal"));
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
