package com.quabebex.p2pmaster;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.dom4j.Element;

public class XmlAck_RecordStorage extends XmlAckBase {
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
		<StorageDev>0</StorageDev>
		<ReservedSpace>512</ReservedSpace>
		<FileSwitchMinute>10</FileSwitchMinute>
		<RecycleStorage>1</RecycleStorage>
		<OfflineRecord>1</OfflineRecord>
		</Result>
	*/
	
	public String StorageDev;
	public int ReservedSpace;
	public int FileSwitchMinute;
	public boolean RecycleStorage;
	public boolean OfflineRecord;
	
	@Override
	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    StorageDev = Result.elementText("StorageDev");
		    ReservedSpace =  Integer.parseInt(Result.elementText("ReservedSpace"));
		    FileSwitchMinute = Integer.parseInt(Result.elementText("FileSwitchMinute"));
			RecycleStorage = (Result.elementText("RecycleStorage").compareTo("1")==0);
			OfflineRecord = (Result.elementText("OfflineRecord").compareTo("1")==0);
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
		
	}
}
