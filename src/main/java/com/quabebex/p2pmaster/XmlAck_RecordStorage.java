/*
 * Reads recording storage settings: a StorageDev text, ReservedSpace, FileSwitchMinute and two
 * on/off switches.
 */
package com.quabebex.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_RecordStorage extends XmlAckBase {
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
	/**
	 * There is no Reset override, so these fields start at Java defaults and change only when
	 * Parse reaches their element.
	 */
	public int ReservedSpace;
	public int FileSwitchMinute;
	public boolean RecycleStorage;
	public boolean OfflineRecord;
	
	@Override
	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    StorageDev = Result.elementText("StorageDev");
		    ReservedSpace =  Integer.parseInt(Result.elementText("ReservedSpace"));
		    FileSwitchMinute = Integer.parseInt(Result.elementText("FileSwitchMinute"));
			// Only the exact text 1 counts as true; a missing element throws and leaves
			// OfflineRecord as it was.
			RecycleStorage = (Result.elementText("RecycleStorage").compareTo("1")==0);
			OfflineRecord = (Result.elementText("OfflineRecord").compareTo("1")==0);
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
		
	}
}
