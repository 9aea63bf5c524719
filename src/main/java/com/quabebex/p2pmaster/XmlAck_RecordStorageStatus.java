/*
 * Reads a reply about SD card state: whether a card is inserted, its total and free sizes, and
 * whether SD recording is supported and schedule or alarm recording is on.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_RecordStorageStatus extends XmlAckBase {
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
	/**
	 * Parsed as int in whatever unit the reply uses; a value above Integer.MAX_VALUE makes
	 * parseInt throw and stops parsing.
	 */
	public int SDTotalSize; 
	public int SDFreeSize; 
	public boolean SupportSDRecord;
	public boolean ScheduleRecording; 
	public boolean AlarmRecording; 
	
	@Override
	public int Parse(String xmlAck)	{
		// Reset is not overridden, so fields past the point where parsing stops keep their Java
		// defaults or earlier values.
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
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
