/*
 * HTTP alarm settings page with a single URL field. When the device comes online it requests
 * httpalarm.xml, and onAjaxAck_httpalarm stores the returned Url under the "Url" preference,
 * rebuilds the screen and watches that key. onSave sends the stored URL back, encoded, as
 * sethttpalarm.xml?Url=....
 */
package com.quabebex.p2pmaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class DevHttpAlarmPage  extends DevConfigPage
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.http_alarm);
	}
	
	@Override
	protected void onDevOnline()
	{
		super.onDevOnline();
		submitAjax("httpalarm.xml");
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
		
		EditTextPreference	edit	= new EditTextPreference(this);
		edit.setKey("Url");
		edit.setTitle(R.string.url);
		edit.setDialogTitle(R.string.url);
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
		if(uri.compareTo("httpalarm.xml")==0)
		{
			onAjaxAck_httpalarm(xml);
		}
		else if(uri.compareTo("sethttpalarm.xml")==0)
		{
			onAjaxAck_sethttpalarm(xml);
		}
	}
	void onAjaxAck_httpalarm(String xml)
	{
		XmlAck_HttpAlarm cfg	= new XmlAck_HttpAlarm();
		cfg.Parse(xml);
		// Read by updateUI to enable or disable the save control.
		this.mCanConfig		= cfg.CanConfig;
		SharedPreferences prefs		= PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ini = prefs.edit();
		ini.putString("Url", String.valueOf(cfg.Url));
		// apply updates the in-memory preferences at once, so the rebuild on the next line shows
		// the new URL.
		ini.apply();
		createPreferenceHierarchy();
		this.addChangeListener("Url");
	}
	void onAjaxAck_sethttpalarm(String xml)
	{}
	
	
	
	void updateUI()
	{
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference("Url").setSummary(ini.getString("Url", ""));
		// The save control may not exist yet, so it is enabled only once it does.
		if(this.mSave!=null)
		{
			mSave.setEnabled(mCanConfig);
		}
	}
	
	void onSave()
	{
		SharedPreferences ini 		= PreferenceManager.getDefaultSharedPreferences(this);
		// Encoded because the URL's own ? and & would otherwise be read as part of this request's
		// query.
		String s	= HttpTool.encodeURIComponent(ini.getString("Url",""));
		String cmd	= "sethttpalarm.xml?"+"Url="+s;
		Log.w(TAG, cmd);
		submitAjax(cmd);
	}
	
}
