/*
 * SMTP mail settings page for a device. When the device comes online it requests smtp.xml, and
 * onAjaxAck sends the reply to onAjaxAck_smtp. That method copies the parsed fields into the
 * default SharedPreferences, then rebuilds the preference screen from them. onSave reads the same
 * keys back, URL-encodes them into a setsmtp.xml query and submits it. The default preferences are
 * the only state these steps share, so a key name must be spelled the same in the screen, the
 * reply handler, updateUI and onSave.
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

public class DevEmailConfigPage  extends DevConfigPage
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.email_cfg);
	}
	
	@Override
	protected void onDevOnline()
	{
		super.onDevOnline();
		submitAjax("smtp.xml");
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
		edit.setTitle(R.string.smtp_server);
		edit.setDialogTitle(R.string.smtp_server);
		category.addPreference(edit);
		
		
		edit	= new EditTextPreference(this);
		edit.setKey("Port");
		edit.setTitle(R.string.port);
		edit.setDialogTitle(R.string.port);
		category.addPreference(edit);
		
		// Limits the port dialog's keyboard to digits; the value is still stored as a string.
		edit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		
		edit	= new EditTextPreference(this);
		edit.setKey("Sender");
		edit.setTitle(R.string.smtp_sender);
		edit.setDialogTitle(R.string.smtp_sender);
		category.addPreference(edit);
		
		
		edit	= new EditTextPreference(this);
		edit.setKey("Password");
		edit.setTitle(R.string.password);
		edit.setDialogTitle(R.string.password);
		edit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		category.addPreference(edit);
		
		edit	= new EditTextPreference(this);
		edit.setKey("Receiver");
		edit.setTitle(R.string.smtp_receiver);
		edit.setDialogTitle(R.string.smtp_receiver);
		category.addPreference(edit);
		
		SwitchPreference	type	= new SwitchPreference(this);
		type.setKey("NeedAuth");
		type.setTitle(R.string.smtp_need_auth);
		// Shows the stored flag, or on when no reply has stored one yet; onSave uses the same true
		// default.
		type.setChecked(ini.getBoolean("NeedAuth", true));
		category.addPreference(type);
		

		setPreferenceScreen(root);

		updateUI();
		return root;
	}
	
	@Override
	void onAjaxAck(String ajaxUrl,String xml)
	{
		String uri	= HttpTool.GetUri(ajaxUrl);
		// Only an exact match is handled; a reply for any other page is ignored.
		if(uri.compareTo("smtp.xml")==0)
		{
			onAjaxAck_smtp(xml);
		}
		else if(uri.compareTo("setsmtp.xml")==0)
		{
			onAjaxAck_setsmtp(xml);
		}
	}
	void onAjaxAck_smtp(String xml)
	{
		XmlAck_Smtp cfg	= new XmlAck_Smtp();
		cfg.Parse(xml);
		// Kept for updateUI, which enables the save control only when the device allows changes.
		this.mCanConfig		= cfg.CanConfig;
		SharedPreferences prefs		= PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ini = prefs.edit();
		ini.putString("Server", cfg.Server);
		// The port is stored as a string because EditTextPreference reads and writes strings, and
		// updateUI and onSave read it with getString.
		ini.putString("Port", String.valueOf(cfg.Port));
		ini.putString("Sender", cfg.Sender);
		ini.putString("Password", cfg.emailPassword);
		ini.putString("Receiver", cfg.Receiver);
		
		ini.putBoolean("NeedAuth", cfg.NeedAuth);
		// apply updates the in-memory preferences at once, so the rebuilt screen below already
		// sees the new values while the disk write finishes later.
		ini.apply();
		// Rebuilt after storing so the edit fields and the summaries set in updateUI show the
		// device's values.
		createPreferenceHierarchy();
		this.addChangeListener("Server");
		this.addChangeListener("Port");
		this.addChangeListener("Sender");
		this.addChangeListener("Receiver");
	}
	void onAjaxAck_setsmtp(String xml)
	{
		
	}
	
	
	
	void updateUI()
	{
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference("Server").setSummary(ini.getString("Server", ""));
		findPreference("Port").setSummary(ini.getString("Port", ""));
		findPreference("Sender").setSummary(ini.getString("Sender", ""));
		findPreference("Receiver").setSummary(ini.getString("Receiver", ""));
		// The save control may not exist yet, so enabling it is skipped until it does.
		if(this.mSave!=null)
		{
			mSave.setEnabled(mCanConfig);
		}
	}
	
	void onSave()
	{
		SharedPreferences ini 		= PreferenceManager.getDefaultSharedPreferences(this);
		StringBuilder param	= new StringBuilder();
		param.append("svr=");
		// Each text value is encoded so that a value holding & or = stays a single parameter.
		param.append(HttpTool.encodeURIComponent(ini.getString("Server","")));
		param.append("&Port=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Port","")));
		param.append("&Sender=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Sender","")));
		param.append("&smtp_password=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Password","")));
		param.append("&Receiver=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Receiver","")));
		param.append("&NeedAuth=");
		// Sent as 1 or 0, on by default.
		param.append(ini.getBoolean("NeedAuth",true)?"1":"0");
		// For example, server "mail" and port "25" give "setsmtp.xml?svr=mail&Port=25&Sender=..."
		// with the remaining fields after them.
		String cmd	= "setsmtp.xml?"+param.toString();
		// GetUri returns the part before the query, which the checks in onAjaxAck rely on, so only
		// "setsmtp.xml" is logged and the password is left out.
		Log.w(TAG, HttpTool.GetUri(cmd));
		submitAjax(cmd);
	}
	
}
