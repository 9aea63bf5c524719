/*
 * Has a connected device scan for Wi-Fi routers and lets the user pick one. onCreate takes the
 * DevConnect from DevWifiConfigPage, registers as an ajax listener, submits searchwifi.xml and
 * starts a one-shot timer for ScanTime seconds. When the timer fires, the UI-thread handler
 * cancels it and requests GetWifiRouterList.xml. Replies arrive through onMsg, are routed by URI
 * in onAjaxAck, and onAjaxGetWifiRouterListAck refills the list shared with the adapter. Picking a
 * row returns every router field as extras with RESULT_OK.
 */
package com.quabebex.p2pmaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchWifiRouterPage extends Activity implements  DevConnect.ICallBack {
	  static String TAG="";
 	  private ArrayList<tagWifiRouter>   mRouters;
	  private SearchWifiRouterAdapter routerAdapter;
	  ListView   mListView;

	  int  mIdx=0;
	  
	  /**
	   * This is read once, when the activity object is constructed.
	   * DevWifiConfigPage.gDevWifiConfigPage must already be set, or onCreate fails when it reads
	   * mDevConnect.
	   */
	  DevWifiConfigPage  mDevWifiConfigPage=DevWifiConfigPage.gDevWifiConfigPage;
	  DevConnect  mDevConnect=null;
	  int mScanTime=8;
	  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	  
		setContentView(R.layout.search_wifi_router_item); 

        this.setTitle("Wifi Routers");

        // The caller must pass extras. If the ScanTime key is missing, getInt returns 0 and the
        // timer fires at once.
        mScanTime=getIntent().getExtras().getInt("ScanTime");
        mDevConnect=mDevWifiConfigPage.mDevConnect;
        // The listener is registered before the first submit so that replies reach onMsg. It is
        // removed in onDestroy.
        mDevConnect.mMsgMan.AddAjaxListener(this);

      
        mListView=(ListView)findViewById(R.id.listview);
  	
  	   	
		
        mRouters=new ArrayList<tagWifiRouter>();  
  	  routerAdapter = new SearchWifiRouterAdapter(this, mRouters);  
  	  mListView.setAdapter(routerAdapter);

  	  mListView.setOnItemClickListener(lvLis);
  	  
  	   this.submitAjax("searchwifi.xml");
  	  // fetch the router list once the scan time has passed
  	  mTimer=new Timer();
  	  // The delay is mScanTime seconds in milliseconds; the default 8 gives 8000 ms. With no
  	  // period, the task runs only once.
  	  mTimer.schedule(new TimerTask() {
			
 			@Override
			public void run() {
 				// The message is empty because the handler ignores its contents.
 				Message msg=new Message();
 				mTimerHandler.sendMessage(msg);
 				
 			 	
			}
  	  },mScanTime*1000);
	
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
  try{
	  
		super.onConfigurationChanged(newConfig);
		
		if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			Log.v(TAG,"onConfigurationChanged_ORIENTATION_LANDSCAPE");
		} else if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			Log.v(TAG,"onConfigurationChanged_ORIENTATION_PORTRAIT");
		} 
	}catch (Exception e){
		 e.printStackTrace();
	}
		
	}

	Timer mTimer=null;

    @SuppressLint("HandlerLeak") 
   	final Handler mTimerHandler=new Handler(){
 			@Override
 			public void handleMessage (Message  msg)
 			{
 							
                 
 				super.handleMessage (msg);
          	    
       
              
         	    // Cancelling after the single run ends the Timer's background thread, which a
         	    // finished one-shot task would otherwise leave alive.
         	    if(mTimer!=null){
         	    	mTimer.cancel();
         	    	mTimer=null;
         	    }
         	    
 				 
 				
 				submitAjax("GetWifiRouterList.xml");
 				
            	
 			}
 	   
    };
    
  

    
    
    
    @Override  
    public void onDestroy() {  
    	
    mDevConnect.mMsgMan.RemoveAjaxListener(this);
    	
        if(mTimer!=null){
	    	mTimer.cancel();
	    	mTimer=null;
	    }
        super.onDestroy();   
        
       
        
        
    }  

    private AdapterView.OnItemClickListener lvLis=new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			        // The list position indexes mRouters directly, because the adapter shows that
			        // list in order.
			        final  tagWifiRouter  item=mRouters.get(position);
			   
			   
                
                
                
             
                      Intent intent = new Intent(); 
                      intent.putExtra("Ssid",item.Ssid); 
                      intent.putExtra("Channel",item.Channel);
                      intent.putExtra("Encrypt",item.Encrypt);
                      intent.putExtra("Auth",item.Auth); 
                      intent.putExtra("Signal",item.Signal);
                      intent.putExtra("ExtCH",item.ExtCH);
                      intent.putExtra("Mac",item.Mac); 
                      intent.putExtra("SupportWPS",item.SupportWPS);
                      setResult(RESULT_OK, intent);
                      finish();
 		
			   
     
		 	};
    };

 
   
 

  	/**
  	 * Returns DevConnect's result unchanged. The callers here do not use it.
  	 */
  	protected int submitAjax(String  req){
  		
  		int ret=mDevConnect.SubmitAjax(req);
    	
    	return ret;
   }

    /**
     * Parses the message as key/value text. Only messages whose "cmd" is "ajax" are passed on,
     * together with the request URL and the reply XML.
     */
    public void onMsg(String msgText){
  	   Log.w(TAG,msgText);
  	   TextProtocol  tp=new TextProtocol();
  	       tp.Parse(msgText);
  	   
 	   if(tp.GetString("cmd").compareTo("ajax")==0){
 		   String ajaxUrl=tp.GetString("ajaxUrl");
 		   
 		   String xml=tp.GetString("ajaxAckXml");
 		   onAjaxAck(ajaxUrl,xml);
 	   }
  	   
  	   
     }
    
      /**
       * Video frames are ignored on this page.
       */
      public void onVideoFrame(byte[] data,int  pts){
    	   
      }
    
       void onAjaxAck(String ajaxUrl,String xml){
    	   
    	   // Only the URI part of the URL is compared, case-insensitively. The searchwifi.xml
    	   // reply is deliberately ignored, because the timer fetches the list later.
    	   String uri=HttpTool.GetUri(ajaxUrl);
    	   
           if(uri.compareToIgnoreCase("searchwifi.xml")==0){
        	  
    	   }else if(uri.compareToIgnoreCase("GetWifiRouterList.xml")==0){
    	     Log.w(TAG, "parse wifi router list info");
    	     onAjaxGetWifiRouterListAck(xml);
    	   }
           
     
       }
       
      
    
       /**
        * Replaces the contents of the list the adapter shows and then redraws it. A reply with
        * zero items leaves the list empty.
        */
       void  onAjaxGetWifiRouterListAck(String xml){
           XmlAck_WifiRouterList  info=new XmlAck_WifiRouterList();
           info.Parse(xml);
           
           mRouters.clear();
           
            int nc=info.GetItemCount();
            for(int i=0;i<nc;i++){
              mRouters.add(info.GetRouter(i));
            }	
        	    
             routerAdapter.notifyDataSetChanged();
       }
       
       
         	 
	
}
