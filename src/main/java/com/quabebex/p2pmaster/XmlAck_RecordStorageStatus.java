package com.quabebex.p2pmaster;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.dom4j.Element;

public class XmlAck_RecordStorageStatus extends XmlAckBase {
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
	<SDCardInserted>0</SDCardInserted>
	<SDTotalSize>0</SDTotalSize>
	<SDFreeSize>0</SDFreeSize>
	<SupportSDRecord>1</SupportSDRecord>
	<ScheduleRecording>0</ScheduleRecording>
	<AlarmRecording>0</AlarmRecording>
	</Result>
	*/
	
	public boolean SDCardInserted; 
	public int SDTotalSize; 
	public int SDFreeSize; 
	public boolean SupportSDRecord;
	public boolean ScheduleRecording; 
	public boolean AlarmRecording; 
	
	@Override
	public int Parse(String xmlAck)	{
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    SDCardInserted = Result.elementText("SDCardInserted").compareTo("1")==0;
		    SDTotalSize = Integer.parseInt(Result.elementText("SDTotalSize"));
		    SDFreeSize = Integer.parseInt(Result.elementText("SDFreeSize"));
		    SupportSDRecord = Result.elementText("SupportSDRecord").compareTo("1")==0;
		    ScheduleRecording = Result.elementText("ScheduleRecording").compareTo("1")==0;
		    AlarmRecording = Result.elementText("AlarmRecording").compareTo("1")==0;
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
}
