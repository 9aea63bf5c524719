/*
 * Splits the query part of a URL into a name-to-value map, which is cleared on each Parse.
 * getParam returns the stored value, or null for a name that was not present.
 */
package com.quabebex.p2pmaster;

import java.util.HashMap;
import java.util.Map;

public class UrlTool {
	
	private Map<String,String> paramMap = new HashMap<String,String>();
	
	public void Parse(String url){
		paramMap.clear();
		
	    if("".equals(url)){
	      return ;
	    }else{
	      // With no '?', indexOf returns -1 and substring(0) treats the whole string as the query.
	      // For example, "a=1&b" maps a to "1" and b to "".
	      int index = url.indexOf('?');
	      url   = url.substring(index+1);
	      String[] parameters = url.split("&");
	      for(String p : parameters){
	        String[] values = p.split("=");
	        // A repeated name keeps its last value. Only the text between the first and second "="
	        // is kept, so "x=1=2" stores "1".
	        paramMap.put(values[0], values.length>1 ? values[1] : "");
	      }
	      return ;
	    }

	}
	
	public String getParam(String name){
	    return paramMap.get(name);  
	}

	 
	 
}
