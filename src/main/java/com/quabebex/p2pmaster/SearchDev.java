/*
 * Wraps a native device search. Loading the class loads three native libraries, and the native
 * methods work on the state tracked in mThisPtr.
 */
package com.quabebex.p2pmaster;

 public class SearchDev {
	  private int mThisPtr;//c++ this ptr

	  /**
	   * A zero mThisPtr means there is no usable native object. SearchDevActivity checks this
	   * before each poll.
	   */
	  public  boolean isValid(){
		  return mThisPtr!=0;
	  }
	  
	  //this code will load all shared lib
	  static {  
	      
	        System.loadLibrary("IOTCAPIs"); 
	        System.loadLibrary("RDTAPIs");
	        System.loadLibrary("master");
	  
	    }
	  
	  public native int initialize();
	
	  public native void finality();
	  
	  public native int process();
	  
	  public native int  getVersion();
	  
	  public native int  getDevCount();

	  public native String  getDevInfo(int i);

	  
	  
}
