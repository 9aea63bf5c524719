/*
 * Opens a device's settings menu and sets up the connection that every settings page uses.
 * onCreate reads the device index from the intent, creates a DevConnect for it and sets its
 * message manager as the native callback, then stores both in static fields. Each menu entry is a
 * preference screen whose intent starts one settings page. The pages read the static fields in
 * their own onCreate, so this activity must be created before any of them.
 */
package com.quabebex.p2pmaster;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class DevConfigActivity extends PreferenceActivity {
	/**
	 * Static, so every settings page shares one index and one connection; opening the menu for
	 * another device replaces both for every page opened afterwards.
	 */
	public static int mDevIdx = -1;
    public static DevConnect mDevConnect;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply an "idx" extra; getInt returns 0 if the bundle lacks that key.
		mDevIdx = getIntent().getExtras().getInt("idx");
		
		// A new connection is created each time the menu is opened.
		mDevConnect = new DevConnect();
		mDevConnect.initialize(mDevIdx);
		
		// set mDevConnect callback for dispatch msg
		mDevConnect.SetCB(mDevConnect.mMsgMan);
		
    	setPreferenceScreen(createPreferenceHierarchy());
	}
	
    @SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        PreferenceScreen intentPref;
        
        // connect info
        Intent i = new Intent();
	    // Only the connect-info entry gets the index as an extra; the other pages read
	    // DevConfigActivity.mDevIdx instead.
	    i.putExtra("idx",mDevIdx);
        i.setClass(this, DevInfoActivity.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(i);
        intentPref.setTitle(R.string.connect_info);
        root.addPreference(intentPref);
        
        // dev name config
        Intent devNameCfg = new Intent();
        devNameCfg.setClass(this, DevNamePage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(devNameCfg);
        intentPref.setTitle(R.string.devname_cfg);
        root.addPreference(intentPref);

        
        // basic network config
        Intent basicNetCfg = new Intent();
        basicNetCfg.setClass(this, DevBasicNetworkPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(basicNetCfg);
        intentPref.setTitle(R.string.basic_net_config);
        root.addPreference(intentPref);
        
        
        // wifi config
        Intent wifiCfg = new Intent();
        wifiCfg.setClass(this, DevWifiConfigPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(wifiCfg);
        intentPref.setTitle(R.string.wifi_config);
        root.addPreference(intentPref);
        
        // motion detect config
        Intent motionDetectCfg = new Intent();
        motionDetectCfg.setClass(this, DevMotionDetectPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(motionDetectCfg);
        intentPref.setTitle(R.string.motion_detect);
        root.addPreference(intentPref);
        
        // email config
        Intent emailCfg = new Intent();
        emailCfg.setClass(this, DevEmailConfigPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(emailCfg);
        intentPref.setTitle(R.string.email_cfg);
        root.addPreference(intentPref);

        // ftp cfg
        Intent ftpCfg = new Intent();
        ftpCfg.setClass(this, DevFtpConfigPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(ftpCfg);
        intentPref.setTitle(R.string.ftp_cfg);
        root.addPreference(intentPref);
        
        // http alarm
        Intent httpAlarm = new Intent();
        httpAlarm.setClass(this, DevHttpAlarmPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(httpAlarm);
        intentPref.setTitle(R.string.http_alarm);
        root.addPreference(intentPref);
                
        // Storage Mgr
        Intent storageMgr = new Intent();
        storageMgr.setClass(this, DevStorageConfigPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(storageMgr);
        intentPref.setTitle(R.string.storage_config);
        root.addPreference(intentPref);
        
        // sd file explorer
        Intent fileExplorer = new Intent();
        fileExplorer.setClass(this, DevFileExplorerConfigPage.class);
        intentPref = getPreferenceManager().createPreferenceScreen(this);
        intentPref.setIntent(fileExplorer);
        intentPref.setTitle(R.string.sd_file_explorer);
        root.addPreference(intentPref);
        
        return root;
    }
}
