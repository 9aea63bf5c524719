/*
 * Keeps at most one toast visible through a single static Toast. Each showMessage overload cancels
 * the previous toast before showing the new one, so rapid calls replace earlier messages instead
 * of queueing them.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	 /**
	  * Holds the most recently shown toast so the next call can cancel it. Both overloads share
	  * it.
	  */
	 private  static Toast  gToast=null; 
	 
     public static void showMessage(Context context, int resId,int duration)
     {
    	 if(gToast!=null){
    		 gToast.cancel();
    		 gToast=null;
    	 }
    	 
    	 gToast =  Toast.makeText(context, resId, duration);
		 
		 gToast.show();
    
     }
     
     
     public static void showMessage(Context context, String msg,int duration)
     {
    	 if(gToast!=null){
    		 gToast.cancel();
    		 gToast=null;
    	 }
    	 
    	 gToast = Toast.makeText(context,msg,duration);
		 
		 gToast.show();
    
     }
 
}
