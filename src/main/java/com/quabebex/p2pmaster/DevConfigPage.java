/*
 * Base activity for the device settings pages: it ties a page to the shared connection, tracks
 * whether the device is online and routes ajax replies. onCreate takes the connection and index
 * from DevConfigActivity, registers the page as a message listener, and checks the status once and
 * then each second, calling onDevOnline or onDevOffline on changes. Messages whose cmd is "ajax"
 * reach onAjaxAck. Subclasses override these hooks, updateUI and onSave; the Save menu item calls
 * onSave and is enabled by mCanConfig.
 */
package com.quabebex.p2pmaster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

public class DevConfigPage extends SherlockPreferenceActivity implements DevConnect.ICallBack {
	static String TAG = "DevConfigPage";
	Timer mDetectDevStatusTimer = null;

    public int mDevIdx = -1;
    public DevConnect mDevConnect = null; 
    /**
     * Read from MainActivity when the page is constructed, so MainActivity.gMainActivity must
     * already be set.
     */
    protected DevListMan mDevListMan = MainActivity.gMainActivity.mDevListMan;
    protected MenuItem mSave;
    boolean mDevOnline = false;
    /**
     * Set by subclasses from a device reply; it controls whether Save is enabled.
     */
    boolean mCanConfig = false;
    
    public boolean IsOnline() {
    	return mDevOnline;
    }
    
    void updateUI() {
    	
    }
    
    /**
     * Returns true so the new value is stored. The change listener runs before the value is saved,
     * so updateUI is posted 10 ms later in order to read the new value.
     */
    Preference.OnPreferenceChangeListener mUpdateUIListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newVal) {
			Message delayMsg = new Message();
			myUpdateUIHandler.sendMessageDelayed(delayMsg, 10);
			return true;
		}
	};
    
	void addChangeListener(String key) {
		findPreference(key).setOnPreferenceChangeListener(mUpdateUIListener);
	}
	
	/**
	 * Created with the page on the main thread, so updateUI runs on the main thread.
	 */
	Handler myUpdateUIHandler = new DelayHandler();
	
	class DelayHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	    	updateUI();
	    }
	}

	protected void onDevOnline() {}
	protected void onDevOffline() {}
	
    protected int submitAjax(String cmd) {
    	return mDevConnect.SubmitAjax(cmd);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // These static fields are set by DevConfigActivity.onCreate, which must have run before
        // this page is opened.
        mDevConnect = DevConfigActivity.mDevConnect;
        mDevIdx = DevConfigActivity.mDevIdx;
        
        // Paired with the removal in onDestroy; until then each message from the connection
        // reaches onMsg.
        mDevConnect.mMsgMan.AddAjaxListener(this);
        
        getIntent().getExtras();
        
        boolean bok = mDevConnect.isValid();

        Log.w(TAG, "valid=" + bok);
        
        String info = mDevListMan.GetDevInfo(mDevIdx);
        TextProtocol txt = new TextProtocol();
        txt.Parse(info);
        
    	// Only the exact status "eDeviceStatus_Online" counts as online; any other value calls
    	// onDevOffline.
    	if(txt.GetString("status").compareTo("eDeviceStatus_Online") == 0) {
    		mDevOnline = true;
    		onDevOnline();
    	} else {
    		mDevOnline = false;
    		onDevOffline();
    	}
    	
    	// set detect dev status
        final Handler detectDevStatusTimerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				checkDevOnlineStatus();
			}
        };
        
        mDetectDevStatusTimer = new Timer();
        // First run is at once, then every 1000 ms until onDestroy cancels the timer.
        mDetectDevStatusTimer.schedule(new TimerTask() {
           @Override
           public void run() {
              Message message=new Message(); 
              detectDevStatusTimerHandler.sendMessage(message);
           }
         }, 0,1000);
	}

	@Override
	protected void onDestroy() {
		mDetectDevStatusTimer.cancel();
		mDevConnect.mMsgMan.RemoveAjaxListener(this);
		super.onDestroy();
	}
	
	void onAjaxAck(String url, String xml) {
		Log.w(TAG, "ajax url=" + url);
		Log.w(TAG, "ajax xml=" + xml);
	}
	
	@Override
	public void onMsg(String msg) {
		// The first line only, as DevConnectMsgMan logs it.
		Log.w(TAG, msg.split("\r\n")[0]);
		
        TextProtocol txt = new TextProtocol();
        txt.Parse(msg);

        // Only "ajax" messages are passed on, as the request URL and the reply XML.
        if(txt.GetString("cmd").compareTo("ajax") == 0) {
        	String url = txt.GetString("ajaxUrl");
        	String xml = txt.GetString("ajaxAckXml");
        	
        	onAjaxAck(url, xml);
        }
	}

	@Override
	public void onVideoFrame(byte[] data, int pts) {
		
	}
	
	
	
	
	void setReadOnly(String key) {
		setReadOnly(findPreference(key));
	}
	
	/**
	 * setShouldDisableView(false) keeps the disabled preference looking normal, and
	 * setPersistent(false) keeps it from being saved.
	 */
	void setReadOnly(Preference pref) {
		pref.setEnabled(false);
    	pref.setSelectable(false);
    	pref.setPersistent(false);
    	pref.setShouldDisableView(false);
	}
	void checkDevOnlineStatus() {
        String info = mDevListMan.GetDevInfo(mDevIdx);
        TextProtocol txt = new TextProtocol();
        txt.Parse(info);
        
        boolean devOnline = false;
    	if(txt.GetString("status").compareTo("eDeviceStatus_Online") == 0) {
    		devOnline = true;
    	} else {
    		devOnline = false;
    	}
    	
    	// Hooks fire only on a change, so a device that stays online is not asked again each
    	// second.
    	if(mDevOnline != devOnline) {
    		mDevOnline = devOnline;
    		
    		Log.w(TAG, "mDevOnline=" + mDevOnline);
    		if(mDevOnline) {
    			onDevOnline();
			} else {
	    		onDevOffline();				
			}
    	}
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// Only the Save item calls onSave; every item is reported as handled.
    	if(mSave == item) {
    		onSave();
    	}
        return true;
    }
	
	void onSave() {
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    mSave = menu.add(R.string.save);
	    mSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // Reflects mCanConfig at the time the menu is built; updateUI updates it later.
	    mSave.setEnabled(mCanConfig);
    	return true;
	}
}
