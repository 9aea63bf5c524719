/*
 * Holds a Parse method with an empty body, so calling it has no effect.
 */
package com.quabebex.p2pmaster;

public class XmlParse
{
	public void Parse(String xml)
	{
	}
	
	

}
