/*
 * Lists the devices that a native multicast search finds on the local network and returns the one
 * the user picks. onCreate acquires a Wi-Fi multicast lock, initialises SearchDev, binds
 * mSearchDevInfos to the list through SearchDevAdapter, and starts a timer that posts a poll
 * message every 10 ms. The main-thread handler calls process() and rebuilds the list and title
 * only when the native version number changes. Tapping a device that has not been added returns
 * "addr" and "port" extras with RESULT_OK. onDestroy stops the timer, finalises the search and
 * releases the lock.
 */
package com.quabebex.p2pmaster;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchDevActivity extends Activity implements View.OnClickListener {
	  static String TAG="";
	  private View mCustomView;
	  private ArrayList<SearchDevInfo>   mSearchDevInfos;
	  private SearchDevAdapter searchDevAdapter;
	  ListView   mListView;
	  SearchDev   mSearchDev;
	  WifiManager.MulticastLock  mMulticastLock=null; 
	  Timer mTimerSearchDev=null;
	  int  mIdx=0;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	setContentView(R.layout.search_dev_act);  
		
        mCustomView = getLayoutInflater().inflate(R.layout.action_bar_checkbox, null);    
        ActionBar bar=getActionBar();
        bar.setCustomView(mCustomView,    
                       new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));  
        // The XOR flips the DISPLAY_SHOW_CUSTOM bit of the current options, and the mask limits
        // the change to that bit. This turns the custom view on when it is currently off.
        bar.setDisplayOptions(bar.getDisplayOptions()        
                       ^ ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        this.setTitle(R.string.search);

	  

     // 取得WifiManager对象  
	    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);  
	    // 取得MulticastLock对象  
	    mMulticastLock = wifiManager.createMulticastLock("P2PMaster");
	    // 调用MulticastLock的acquire方法就可以接收多播信息了  
	    if(mMulticastLock!=null){
	        // The lock is held for the activity's lifetime and is released in onDestroy.
	        mMulticastLock.acquire();
	    }
	  

      mSearchDev=new SearchDev();
      // If native initialisation leaves isValid false, the handler skips every poll and the list
      // stays empty.
      mSearchDev.initialize();
	  
      
      mListView=(ListView)findViewById(R.id.listview);
	
      // The adapter holds this same list object, so clearing and refilling it and then calling
      // notifyDataSetChanged redraws the rows in place.
      mSearchDevInfos=new ArrayList<SearchDevInfo>();  
	  searchDevAdapter = new SearchDevAdapter(this,    
	      		mSearchDevInfos);  
	  mListView.setAdapter(searchDevAdapter); 
	  
	  mListView.setOnItemClickListener(lvLis);

	   // The handler is created on the UI thread in onCreate, so handleMessage runs there. The
	   // timer thread only posts messages, which keeps the native calls and the list changes on
	   // one thread.
	   final Handler timerHandler=new Handler(){
			@Override
			public void handleMessage (Message  msg)
			{
							
                try
                {				
					super.handleMessage (msg);
										
					int id=msg.what;
					// msg.what carries the ordinal of a HANDLER_ID, and values()[id] turns it back
					// into the constant. An out-of-range id throws, and the catch below handles
					// it.
					HANDLER_ID  handlerId=HANDLER_ID .values()[id];
					
					switch(handlerId){
					case ID_PROCESS_SEARCH_DEV:				 
						{		
							if(mSearchDev.isValid()){
								// Comparing the version before and after process() limits the list
								// rebuild to polls where the native device set actually changed.
								int verSave=mSearchDev.getVersion();
								mSearchDev.process();
								int verNew=mSearchDev.getVersion();
							 
								     
							   if(verNew!=verSave){
							   
                              Log.w(TAG, "device list changed");
                              
                              
                              { 
							    
                                    int devCount=mSearchDev.getDevCount();   
                                    Log.d(TAG,"devCount="+devCount);
                                    mSearchDevInfos.clear();
                            	  
                            	    int addedCount=0;
                            	    int i=0;
                            	    for(i=0;i<devCount;i++){
                            	    	  String devInfo=mSearchDev.getDevInfo(i);
                            	    	 Log.d(TAG,"devinfo["+i+"]="+devInfo);
                            	    	  // Each info string is parsed into key/value fields. A
                            	    	  // hasAdd value of exactly 1 marks a device as already
                            	    	  // added, and any other value counts as new.
                            	    	  TextProtocol  tp=new TextProtocol();
                            	    	       tp.Parse(devInfo); 
                           		   
                            	    	      
                          				SearchDevInfo  sdi=new SearchDevInfo(); 
                           				  sdi.mIP=tp.GetString("ip");
                           				  sdi.mUid=tp.GetString("P2P_TutkUID");
                          				  sdi.mPort=tp.GetString("port"); 
                          				  sdi.mHasAdd=tp.GetInt("hasAdd")==1;
                          				  mSearchDevInfos.add(sdi);
                          				  if(sdi.mHasAdd){
                          					  addedCount++;
                          				  }
                            	    }
                            	    
                            	  	searchDevAdapter.notifyDataSetChanged();
                            	  	
                                    //refresh title
				                	  String strTitle=getString(R.string.search);
		                	    	  // The title shows devices not yet added over the total. For
		                	    	  // example, 5 found with 2 added gives "(3/5)".
		                	    	  strTitle=strTitle+" ("+(devCount-addedCount)+"/"+devCount+")";
		                	    	  setTitle(strTitle);
		                	    	  
		                	    	  
                                } 
							
							}
							}
							   
						 
						}
						break;
					default:{
						break;
					}					
					}
					
                }catch(Exception e){					 
					e.printStackTrace();
				}				
			}
	   
	   };
	   
	    //timer 
	   mTimerSearchDev=new Timer();
	   // The delay is 0 and the period is 10 ms, so a poll message is queued on the UI thread
	   // about every 10 ms.
	   mTimerSearchDev.schedule(new TimerTask() {
		       
		
			@Override
			public void run() {
			 
				int what=HANDLER_ID.ID_PROCESS_SEARCH_DEV.ordinal();
		        Message m=timerHandler.obtainMessage(what);
			    timerHandler.sendMessage(m);  
		            

			}
		}, 0, 10);   
	   
	   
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
		 
	}
		
	}
	

 
    @Override  
    public void onDestroy() {  
    	// The timer is cancelled first so it posts no further polls before the native search is
    	// finalised.
    	mTimerSearchDev.cancel();
        
    	mSearchDev.finality();
    	
    	//release lock  
        if(mMulticastLock!=null){  
            mMulticastLock.release();  
            mMulticastLock = null;  
        }  
        super.onDestroy();  
    }  

    
    private AdapterView.OnItemClickListener lvLis=new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			   // The list position indexes mSearchDevInfos directly.
			   SearchDevInfo  sdi=mSearchDevInfos.get(position);
			   // An already-added device only shows a toast, and the activity stays open.
			   if(sdi.mHasAdd){
				   Toast.makeText(SearchDevActivity.this, R.string.device_exists_already, Toast.LENGTH_SHORT).show(); 
			   }else{
                	  CheckBox chkPreferUid=  (CheckBox)findViewById(R.id.check_prefer_uid);
                	  boolean preferUid=chkPreferUid.isChecked();
                	  String addr=sdi.mIP;
                	  // The UID replaces the IP only when the checkbox is checked and the UID is
                	  // non-empty. With the box checked and an empty UID, the IP is still
                	  // returned.
                	  if(preferUid&& !sdi.mUid.isEmpty() )   addr=sdi.mUid;
                      Intent intent = new Intent(); 
                      intent.putExtra("addr",addr); 
                      intent.putExtra("port",sdi.mPort);
                      setResult(RESULT_OK, intent);
                      finish();
			   }			   
		 	};
    };
 
	 
	
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    
	        getMenuInflater().inflate(R.menu.display_options_actions, menu);    
	        return true;    
	}    
	@Override    
	 public void onClick(View v) {    
	        getActionBar();
	        v.getId();
	    }   
	 
}
