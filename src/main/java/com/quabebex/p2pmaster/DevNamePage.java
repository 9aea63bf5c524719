/*
 * Device-name settings page, using the same request, store, rebuild and save cycle as the other
 * DevConfigPage pages. On going online it requests devinfo.xml, stores Name and Greeting in the
 * default SharedPreferences, rebuilds a screen that has only the Name field, and then attaches its
 * listener. onSave sends both values back in a setdevinfo.xml query.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public
class DevNamePage extends DevConfigPage{
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setTitle(R.string.devname_cfg);
	}
	@Override
	protected void onDevOnline(){
		super.onDevOnline();
		submitAjax("devinfo.xml");
	}
	
	@Override
	protected void onDevOffline(){
		super.onDevOffline();
	}

	/**
	 * Reads Name from the preferences, so onAjaxAck_devinfo stores it before calling this.
	 */
	PreferenceScreen createPreferenceHierarchy() {
        Context context = this;

        PreferenceScreen root = 
        		getPreferenceManager().createPreferenceScreen(context);
        PreferenceScreen category = 
        		root;	// enter UI directly
        	        
        {
			EditTextPreference edit = new EditTextPreference(context);
			edit.setKey("Name");
			edit.setTitle(R.string.devname);
			edit.setDialogTitle(R.string.devname);
			category.addPreference(edit);
		}
		setPreferenceScreen(root);
		updateUI();
        return root;
    }

	@Override
	void onAjaxAck(String ajaxUrl, String xml) {
		String uri = HttpTool.GetUri(ajaxUrl);
		if (uri.compareTo("devinfo.xml") == 0){
			onAjaxAck_devinfo(xml);
		}
		else if (uri.compareTo("setdevinfo.xml") == 0){
			onAjaxAck_setdevinfo(xml);
		}
	}
	void onAjaxAck_devinfo(String xml){
		XmlAck_DevInfo cfg = new XmlAck_DevInfo();
		cfg.Parse(xml);
		Log.w(TAG, "onAjaxAck_devinfo,name="+cfg.Name);
		
		mCanConfig = cfg.CanConfig;
		
		SharedPreferences prefs = 
			     PreferenceManager.getDefaultSharedPreferences(this);
			Editor ini = prefs.edit();

			ini.putString("Name", cfg.Name);
			// Greeting has no preference on screen; it is stored only so that onSave can send the
			// device's value back unchanged.
			ini.putString("Greeting", cfg.Greeting);
			ini.apply();
			
			createPreferenceHierarchy();
				        
			addChangeListener("Name");
	}
	void onAjaxAck_setdevinfo(String xml){
		
	}
	@Override
	void updateUI(){
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);


		findPreference("Name").setSummary(ini.getString("Name", ""));
		
		// Save is offered only when the last devinfo reply allowed configuration.
		if (mSave != null){
			mSave.setEnabled(mCanConfig);
		}
	}
	@Override
	void onSave(){
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	String name = HttpTool.encodeURIComponent(ini.getString("Name", ""));
    	String greeting = HttpTool.encodeURIComponent(ini.getString("Greeting", ""));
    	
        // For example, Name cam1 and Greeting hi give "setdevinfo.xml?Name=cam1&Greeting=hi".
        String cmd = new StringBuilder()
        .append("setdevinfo.xml?")
        .append("Name=" + name + "&Greeting=" + greeting)
        .toString();
        Log.w(TAG, cmd);
		submitAjax(cmd);
	}
}
