/*
 * FTP upload settings page for a device. When the device comes online it requests ftp.xml, and
 * onAjaxAck sends the reply to onAjaxAck_ftp. That method writes the parsed values into the
 * default SharedPreferences and rebuilds the screen from them. onSave reads the same keys back
 * into a setftp.xml query. The shared preference keys tie these steps together, so a key name must
 * match in the screen, the reply handler, updateUI and onSave.
 */
package com.quabebex.p2pmaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

public class DevFtpConfigPage  extends DevConfigPage
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.ftp_cfg);
	}
	
	@Override
	protected void onDevOnline()
	{
		super.onDevOnline();
		submitAjax("ftp.xml");
	}
	@Override
	protected void onDevOffline()
	{
		super.onDevOffline();
	}
	
	
	PreferenceScreen createPreferenceHierarchy()
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		PreferenceScreen category = root;
		SharedPreferences ini		= PreferenceManager.getDefaultSharedPreferences(this);
		
		EditTextPreference	edit	= new EditTextPreference(this);
		edit.setKey("Server");
		edit.setTitle(R.string.server);
		edit.setDialogTitle(R.string.server);
		category.addPreference(edit);
		
		
		edit	= new EditTextPreference(this);
		edit.setKey("Port");
		edit.setTitle(R.string.port);
		edit.setDialogTitle(R.string.port);
		category.addPreference(edit);
		
		// Limits the port dialog to digits; the value is still stored as a string.
		edit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		
		edit	= new EditTextPreference(this);
		edit.setKey("User");
		edit.setTitle(R.string.user);
		edit.setDialogTitle(R.string.user);
		category.addPreference(edit);
		
		
		edit	= new EditTextPreference(this);
		edit.setKey("Password");
		edit.setTitle(R.string.password);
		edit.setDialogTitle(R.string.password);
		edit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		category.addPreference(edit);
		
		edit	= new EditTextPreference(this);
		edit.setKey("Dir");
		edit.setTitle(R.string.folder);
		edit.setDialogTitle(R.string.folder);
		category.addPreference(edit);
		
		SwitchPreference	type	= new SwitchPreference(this);
		type.setKey("TimeUpload");
		type.setTitle(R.string.time_upload);
		// Shows the stored flag, or off when none is stored yet; onSave falls back to true for the
		// same key instead.
		type.setChecked(ini.getBoolean("TimeUpload", false));
		category.addPreference(type);
		
		
		edit	= new EditTextPreference(this);
		edit.setKey("Interval");
		edit.setTitle(R.string.upload_interval);
		edit.setDialogTitle(R.string.upload_interval);
		// Digits only, since the interval is sent without encoding in onSave.
		edit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		category.addPreference(edit);
		
		setPreferenceScreen(root);

		updateUI();
		return root;
	}
	
	@Override
	void onAjaxAck(String ajaxUrl,String xml)
	{
		String uri	= HttpTool.GetUri(ajaxUrl);
		// Only an exact page name is handled; replies for other pages are ignored.
		if(uri.compareTo("ftp.xml")==0)
		{
			onAjaxAck_ftp(xml);
		}
		else if(uri.compareTo("setftp.xml")==0)
		{
			onAjaxAck_setftp(xml);
		}
	}
	void onAjaxAck_ftp(String xml)
	{
		XmlAck_Ftp cfg	= new XmlAck_Ftp();
		cfg.Parse(xml);
		// Kept for updateUI, which enables the save control only when the device allows changes.
		this.mCanConfig		= cfg.CanConfig;
		SharedPreferences prefs		= PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ini = prefs.edit();
		ini.putString("Server", cfg.Server);
		ini.putString("Port", String.valueOf(cfg.Port));
		ini.putString("User", cfg.User);
		ini.putString("Password", cfg.ftpPassword);
		ini.putString("Dir", cfg.Dir);
		ini.putBoolean("TimeUpload", cfg.TimeUpload);
		// Numbers are stored as strings because EditTextPreference and getString expect strings.
		ini.putString("Interval", String.valueOf(cfg.Interval));
		
		// apply updates the in-memory preferences at once, so the rebuild right after it reads the
		// new values.
		ini.apply();
		// Rebuilt after storing so the fields and summaries show the device's values.
		createPreferenceHierarchy();
		this.addChangeListener("Server");
		this.addChangeListener("Port");
		this.addChangeListener("User");
		this.addChangeListener("Password");
		this.addChangeListener("Dir");
		// Listeners are added after the rebuild, because they are attached to the keys of the new
		// screen.
		this.addChangeListener("Interval");
	}
	void onAjaxAck_setftp(String xml)
	{}
	
	
	
	void updateUI()
	{
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference("Server").setSummary(ini.getString("Server", ""));
		findPreference("Port").setSummary(ini.getString("Port", ""));
		findPreference("User").setSummary(ini.getString("User", ""));
		findPreference("Dir").setSummary(ini.getString("Dir", ""));
		findPreference("Interval").setSummary(ini.getString("Interval", ""));
		// The save control may not exist yet, so it is enabled only once it does.
		if(this.mSave!=null)
		{
			mSave.setEnabled(mCanConfig);
		}
	}
	
	void onSave()
	{
		SharedPreferences ini 		= PreferenceManager.getDefaultSharedPreferences(this);
		StringBuilder param	= new StringBuilder();
		param.append("server=");
		// Text values are encoded so that a value holding & or = stays one parameter.
		param.append(HttpTool.encodeURIComponent(ini.getString("Server","")));
		param.append("&Port=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Port","")));
		param.append("&ftp_user=");
		param.append(HttpTool.encodeURIComponent(ini.getString("User","")));
		param.append("&ftp_password=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Password","")));
		param.append("&dir=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Dir","")));
		param.append("&TimeUpload=");
		// Sent as 1 or 0.
		param.append(ini.getBoolean("TimeUpload",true)?"1":"0");
		param.append("&Interval=");
		// Appended as stored, without encoding.
		param.append(ini.getString("Interval",""));
		// For example, port "21" and interval "60" give
		// "setftp.xml?server=...&Port=21&...&Interval=60".
		String cmd	= "setftp.xml?"+param.toString();
		// GetUri keeps only the part before the query, so the log shows the page name and not the
		// password.
		Log.w(TAG, HttpTool.GetUri(cmd));
		submitAjax(cmd);
	}
	
}
