/*
 * Motion-detection settings page for one device. When the device comes online it requests md.xml.
 * The reply is parsed and written into the default SharedPreferences, and the preference screen is
 * rebuilt from those values, with change listeners attached after the rebuild. updateUI shows the
 * text values as summaries and enables the dependent items only while Enable is on. onSave reads
 * the same preferences back and sends them as a setmd.xml query through submitAjax.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

public
class DevMotionDetectPage  extends DevConfigPage{
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setTitle(R.string.motion_detect);
	}
	@Override
	protected void onDevOnline(){
		super.onDevOnline();
		submitAjax("md.xml");
	}
	
	@Override
	protected void onDevOffline(){
		super.onDevOffline();
	}

	/**
	 * Reads the stored preferences, so the values from the device must be written before this is
	 * called; it also installs the screen as this page's content.
	 */
	PreferenceScreen createPreferenceHierarchy() {
        Context context = this;

        PreferenceScreen root = 
        		getPreferenceManager().createPreferenceScreen(context);
        PreferenceScreen category = 
        		root;	// enter UI directly

        SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(context);
        	            
			// The two select-all switches are reset each time the screen is built, so they act as
			// one-time requests sent with the next save, not stored settings.
			Editor init = ini.edit();
			init.putBoolean("SelectAllMDGrid", false);
			init.putBoolean("SelectAllWeekHour", false);
			init.apply();

        boolean Enable = ini.getBoolean("Enable", false);
        boolean EmailAlarm = ini.getBoolean("EmailAlarm", false);
        boolean FtpAlarm = ini.getBoolean("FtpAlarm", false);
        boolean HttpAlarm = ini.getBoolean("HttpAlarm", false);
        
        boolean SelectAllMDGrid = ini.getBoolean("SelectAllMDGrid", false);
        boolean SelectAllWeekHour = ini.getBoolean("SelectAllWeekHour", false);
        
		SwitchPreference type = new SwitchPreference(context);
		type.setKey("Enable");
		type.setTitle(R.string.motion_detect);
		type.setChecked(Enable);
		category.addPreference(type);

		{
			SwitchPreference item = new SwitchPreference(context);
			item.setKey("SelectAllMDGrid");
			item.setTitle(R.string.motion_grid);
			item.setChecked(SelectAllMDGrid);
			item.setSwitchTextOn(R.string.select_all);
			item.setSwitchTextOff(R.string.no_change);
			category.addPreference(item);
		}		
		{
			SwitchPreference item = new SwitchPreference(context);
			item.setKey("SelectAllWeekHour");
			item.setTitle(R.string.weekhour);
			item.setChecked(SelectAllWeekHour);
			item.setSwitchTextOn(R.string.select_all);
			item.setSwitchTextOff(R.string.no_change);
			category.addPreference(item);
		}
		
		{
			SwitchPreference type1 = new SwitchPreference(context);
			type1.setKey("FtpAlarm");
			type1.setTitle(R.string.ftp_alarm);
			type1.setChecked(FtpAlarm);
			category.addPreference(type1);
			
		}
		{
			SwitchPreference type1 = new SwitchPreference(context);
			type1.setKey("HttpAlarm");
			type1.setTitle(R.string.http_alarm);
			type1.setChecked(HttpAlarm);
			category.addPreference(type1);
		}
		{
			SwitchPreference type1 = new SwitchPreference(context);
			type1.setKey("EmailAlarm");
			type1.setTitle(R.string.email_alarm);
			type1.setChecked(EmailAlarm);
			category.addPreference(type1);
		}
		{	
			EditTextPreference edit = new EditTextPreference(context);
			edit.setKey("EmailAlarmInterval");
			edit.setTitle(R.string.email_alarm_interval);
			edit.setDialogTitle(R.string.email_alarm_interval);
			// Numeric keypad for the interval, sensitivity and duration fields; the values are
			// still stored as strings.
			edit.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
			category.addPreference(edit);
		}
		{
			EditTextPreference edit = new EditTextPreference(context);
			edit.setKey("Sensitivity");
			edit.setTitle(R.string.sensitivity);
			edit.setDialogTitle(R.string.sensitivity);
			edit.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
			category.addPreference(edit);
		}
		{			
			EditTextPreference edit = new EditTextPreference(context);
			edit.setKey("Duration");
			edit.setTitle(R.string.alarm_duration);
			edit.setDialogTitle(R.string.alarm_duration);
			edit.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);

			category.addPreference(edit);
		}		
		setPreferenceScreen(root);
		// Needs the screen installed first, because findPreference looks inside it.
		updateUI();
        return root;
    }

	@Override
	void onAjaxAck(String ajaxUrl, String xml) {
		String uri = HttpTool.GetUri(ajaxUrl);
		// Matches on the part HttpTool.GetUri extracts from the request, so the query string of a
		// setmd.xml request does not affect the match.
		if (uri.compareTo("md.xml") == 0){
			onAjaxAck_md(xml);
		}
		else if (uri.compareTo("setmd.xml") == 0){
			onAjaxAck_setmd(xml);
		}
	}
	void onAjaxAck_md(String xml){
		XmlAck_Md cfg = new XmlAck_Md();
		cfg.Parse(xml);
		
		// Remembered for updateUI, which uses it to enable or disable the save item.
		mCanConfig = cfg.CanConfig;
		
		SharedPreferences prefs = 
			     PreferenceManager.getDefaultSharedPreferences(this);
			Editor ini = prefs.edit();

			ini.putBoolean("Enable", cfg.Enable);
			ini.putBoolean("FtpAlarm", cfg.FtpAlarm);
			ini.putBoolean("HttpAlarm", cfg.HttpAlarm);
			ini.putBoolean("EmailAlarm", cfg.EmailAlarm);
			// Numbers are stored as strings because EditTextPreference reads and writes string
			// values.
			ini.putString("EmailAlarmInterval", String.valueOf(cfg.EmailAlarmInterval));
			ini.putString("Sensitivity", String.valueOf(cfg.Sensitivity));
			ini.putString("Duration", String.valueOf(cfg.Duration));
			ini.apply();
			
			// Rebuilds the screen only after apply(), so the new values from the device are shown.
			createPreferenceHierarchy();
				        
			// Listeners are attached after the rebuild because the preferences exist only once the
			// new screen is installed.
			addChangeListener("Enable");
			addChangeListener("FtpAlarm");
			addChangeListener("HttpAlarm");
			addChangeListener("EmailAlarm");
			addChangeListener("EmailAlarmInterval");
			addChangeListener("Sensitivity");
			addChangeListener("Duration");
	}
	void onAjaxAck_setmd(String xml){
		
	}
	@Override
	void updateUI(){
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);


		// An empty string is shown when the value has never been received.
		findPreference("EmailAlarmInterval").setSummary(ini.getString("EmailAlarmInterval", ""));
		findPreference("Sensitivity").setSummary(ini.getString("Sensitivity", ""));
		findPreference("Duration").setSummary(ini.getString("Duration", ""));
		

		// Turning Enable off greys out the dependent items; their stored values are kept and still
		// sent by onSave.
		boolean enabled = ini.getBoolean("Enable", false);
		
		findPreference("SelectAllMDGrid").setEnabled(enabled);
		findPreference("EmailAlarm").setEnabled(enabled);
		findPreference("EmailAlarmInterval").setEnabled(enabled);
		findPreference("FtpAlarm").setEnabled(enabled);
		findPreference("HttpAlarm").setEnabled(enabled);
		findPreference("Sensitivity").setEnabled(enabled);
		findPreference("Duration").setEnabled(enabled);
		
		// The save item can be null if the menu has not been created yet; in that case the update
		// is skipped.
		if (mSave != null){
			mSave.setEnabled(mCanConfig);
		}

		
	}
	@Override
	void onSave(){
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	StringBuilder param = new StringBuilder();
    	
    	// For example, Enable on, the other switches off, interval 60, sensitivity 5 and duration
    	// 10 give
    	// "setmd.xml?enable=1&SelectAllMDGrid=0&SelectAllWeekHour=0&FtpAlarm=0&HttpAlarm=0&EmailAlarm=0&EmailAlarmInterval=60&Sensitivity=5&Duration=10";
    	// the first query key is lowercase "enable".
    	param.append("enable=");
    	param.append(ini.getBoolean("Enable", false) ? "1" : "0");
    	
    	param.append("&SelectAllMDGrid=");
    	param.append(ini.getBoolean("SelectAllMDGrid", false) ? "1" : "0");
    	
    	param.append("&SelectAllWeekHour=");
    	param.append(ini.getBoolean("SelectAllWeekHour", false) ? "1" : "0");
    	
    	param.append("&FtpAlarm=");
    	param.append(ini.getBoolean("FtpAlarm", false) ? "1" : "0");
    	
    	param.append("&HttpAlarm=");
    	param.append(ini.getBoolean("HttpAlarm", false) ? "1" : "0");
    	
    	param.append("&EmailAlarm=");
    	param.append(ini.getBoolean("EmailAlarm", false) ? "1" : "0");

    	param.append("&EmailAlarmInterval=");
    	// Only the free-text values go through encodeURIComponent; the switches always send 1 or
    	// 0.
    	param.append(HttpTool.encodeURIComponent(ini.getString("EmailAlarmInterval", "")));
    	
    	param.append("&Sensitivity=");
    	param.append(HttpTool.encodeURIComponent(ini.getString("Sensitivity", "")));
    	
    	param.append("&Duration=");
    	param.append(HttpTool.encodeURIComponent(ini.getString("Duration", "")));
    	    
        String cmd = "setmd.xml?"+param.toString();
        Log.w(TAG, cmd);
		submitAjax(cmd);
	}
}
