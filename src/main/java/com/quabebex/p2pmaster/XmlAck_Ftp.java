package com.quabebex.p2pmaster;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.dom4j.Element;

public class XmlAck_Ftp extends XmlAckBase {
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
		    Document doc = parseXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    Server = Result.elementText("Server");
		    Port =  Integer.parseInt(Result.elementText("Port"));
		    User = Result.elementText("User");
		    ftpPassword = Result.elementText("Password");
		    Dir = Result.elementText("Dir");
		    TimeUpload = (Result.elementText("TimeUpload").compareTo("1")==0);
		    Interval = Integer.parseInt(Result.elementText("Interval"));
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	

}
