package com.quabebex.p2pmaster;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.dom4j.Element;

public class XmlAck_Smtp extends XmlAckBase {
	private static Document parseXml(String text) throws DocumentException {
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
		    Document doc = parseXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    Server = Result.elementText("Server");
		    Port =  Integer.parseInt(Result.elementText("Port"));
		    Sender = Result.elementText("Sender");
		    emailPassword = Result.elementText("Password");
		    Receiver = Result.elementText("Receiver");		    
		    NeedAuth = (Result.elementText("NeedAuth").compareTo("1")==0);		    
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
}
