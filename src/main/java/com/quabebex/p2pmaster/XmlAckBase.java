/*
 * Base for parsers of XML replies whose Result root carries a Success flag and an optional
 * CanConfig flag. Parse first calls Reset and then fills both flags. Subclasses call super.Parse
 * and then read the same text again with parseAckXml to fill their own fields. Parse errors are
 * printed and swallowed, and Parse always returns 0, so callers can only see a failure in the
 * field values.
 */
package com.quabebex.p2pmaster;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.dom4j.Element;

public class XmlAckBase
{
	/** Parses an ack with external entities and DTDs off; subclasses that read more use it too. */
	static Document parseAckXml(String text) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// If the parser rejects a feature, the empty resolver below still keeps external
			// references from being read.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// the underlying parser does not offer these features
		}
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity or DTD reference resolves to empty input, so only the
				// reply text itself is parsed.
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(text));
	}
	
	public boolean Success = false;
	public boolean CanConfig = false;
	
	public XmlAckBase()
	{
		Reset();
	}
	
	void Reset()
	{
		Success = false;			
		CanConfig = false;				
	}
	
	public int Parse(String xmlAck)
	{
		Reset();
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
	    	// A missing Success element gives a null text, and the compareTo call then throws into
	    	// the catch, leaving both flags false.
	    	Success = (Result.elementText("Success").compareTo("1") == 0);
	    	// CanConfig is optional, and only the exact text 1 makes it true.
	    	String v = Result.elementText("CanConfig");
	    	if(v != null)
	    	{
	    		CanConfig = (v.compareTo("1")==0);
	    	}
	    	else
	    	{
	    		CanConfig = false;
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
		
	}
	
}
