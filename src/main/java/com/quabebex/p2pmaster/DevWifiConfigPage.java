/*
 * Shows and edits the device's Wi-Fi settings. Once the device is online the page requests
 * wifi.xml; the answer is stored in the default SharedPreferences, its scan time and config
 * permission are kept in fields, and rebuild recreates the screen from the stored values. The
 * search entry starts SearchWifiRouterPage for a result, and a picked router's SSID, auth mode and
 * encryption type are stored before the screen is rebuilt. onSave reads the stored values,
 * including the password, into a setwifi.xml query. The page puts itself in a static field when it
 * is created.
 */
package com.quabebex.p2pmaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

/**
 * Device Wi-Fi settings page. It reads wifi.xml when the device comes online, and sends edits
 * back as setwifi.xml. Its router search opens SearchWifiRouterPage, whose pick fills the SSID and
 * security fields.
 */
public class DevWifiConfigPage  extends DevConfigPage
{
	/**
	 * The page that SearchWifiRouterPage takes its connection from.
	 */
	public static DevWifiConfigPage gDevWifiConfigPage = null;
	/**
	 * The request code that onActivityResult matches to recognize the router search's result.
	 */
	protected final int mRequestSearchRouter = 10;
	/**
	 * The scan time from the last wifi.xml answer; it is 0 until that answer arrives.
	 */
	int mScanTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before the base onCreate, so the field already points here during the base setup;
		// nothing here clears it, so it keeps the last page created.
		gDevWifiConfigPage = this;
		super.onCreate(savedInstanceState);
		setTitle(R.string.wifi_config);
	}

	@Override
	protected void onDevOnline()
	{
		super.onDevOnline();
		submitAjax("wifi.xml");
	}

	PreferenceScreen createPreferenceHierarchy()
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		PreferenceScreen category = root;
		SharedPreferences ini		= PreferenceManager.getDefaultSharedPreferences(this);

		SwitchPreference	type	= new SwitchPreference(this);
		type.setKey("Enable");
		type.setTitle(R.string.wifi_enable);
		type.setChecked(ini.getBoolean("Enable", false));
		category.addPreference(type);

		Preference search	= new Preference(this);
		search.setKey("SearchRouter");
		search.setTitle(R.string.search_router);
		search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				// The search page gets the scan time as the "ScanTime" extra.
				intent.putExtra("ScanTime", mScanTime);
				intent.setClass(DevWifiConfigPage.this, SearchWifiRouterPage.class);
				// Started for a result, so the pick returns through onActivityResult with
				// mRequestSearchRouter.
				startActivityForResult(intent, mRequestSearchRouter);
				return true;
			}
		});
		category.addPreference(search);

		EditTextPreference	edit	= new EditTextPreference(this);
		edit.setKey("Ssid");
		edit.setTitle("SSID");
		edit.setDialogTitle("SSID");
		category.addPreference(edit);

		edit	= new EditTextPreference(this);
		edit.setKey("AuthMode");
		edit.setTitle(R.string.auth_mode);
		edit.setDialogTitle(R.string.auth_mode);
		category.addPreference(edit);

		edit	= new EditTextPreference(this);
		edit.setKey("EncrypType");
		edit.setTitle(R.string.encryp_type);
		edit.setDialogTitle(R.string.encryp_type);
		category.addPreference(edit);

		edit	= new EditTextPreference(this);
		edit.setKey("Password");
		edit.setTitle(R.string.password);
		edit.setDialogTitle(R.string.password);
		// The text is masked in the dialog, and updateUI gives Password no summary, so it never
		// shows on the screen.
		edit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		category.addPreference(edit);

		edit	= new EditTextPreference(this);
		edit.setKey("mac");
		edit.setTitle("MAC");
		// The MAC and link status come from the last answer and can't be edited.
		edit.setSummary(ini.getString("mac", ""));
		setReadOnly(edit);
		category.addPreference(edit);

		edit	= new EditTextPreference(this);
		edit.setKey("status");
		edit.setTitle(R.string.status);
		// The status row shows online or offline from the stored "online" flag, which wifi.xml's
		// Connected value sets.
		edit.setSummary(ini.getBoolean("online", false)?R.string.online:R.string.offline);
		setReadOnly(edit);
		category.addPreference(edit);

		setPreferenceScreen(root);
		// Must follow setPreferenceScreen so findPreference finds these keys.
		updateUI();
		return root;
	}

	@Override
	void onAjaxAck(String ajaxUrl,String xml)
	{
		String uri	= HttpTool.GetUri(ajaxUrl);
		// Answers to other pages, setwifi.xml included, are ignored.
		if(uri.compareTo("wifi.xml")==0)
		{
			onAjaxAck_wifi(xml);
		}
	}

	void onAjaxAck_wifi(String xml)
	{
		XmlAck_Wifi cfg	= new XmlAck_Wifi();
		cfg.Parse(xml);
		this.mCanConfig		= cfg.CanConfig;
		// The scan time is kept in a field, not in preferences; only the search intent reads it.
		mScanTime	= cfg.ScanTime;

		SharedPreferences.Editor ini = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ini.putBoolean("Enable", cfg.Enable);
		ini.putString("Ssid", cfg.Ssid);
		ini.putString("AuthMode", cfg.AuthMode);
		ini.putString("EncrypType", cfg.EncrypType);
		ini.putString("Password", cfg.Password);
		// The MAC is stored under the lowercase key "mac", which the read-only row reads.
		ini.putString("mac", cfg.Mac);
		ini.putBoolean("online", cfg.Connected);
		ini.apply();
		rebuild();
	}

	/**
	 * Rebuilds the screen from the stored values; listeners go on the new preferences.
	 */
	void rebuild()
	{
		createPreferenceHierarchy();
		// Listeners go on four keys only; the Password field gets none.
		this.addChangeListener("Enable");
		this.addChangeListener("Ssid");
		this.addChangeListener("AuthMode");
		this.addChangeListener("EncrypType");
	}

	/**
	 * A router picked in SearchWifiRouterPage fills the SSID and its security fields.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled search, or any other request code, changes nothing.
		if(requestCode==mRequestSearchRouter && resultCode==RESULT_OK)
		{
			SharedPreferences.Editor ini = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// The extras "Auth" and "Encrypt" fill AuthMode and EncrypType; Password and Enable
			// keep their stored values.
			ini.putString("Ssid", intent.getStringExtra("Ssid"));
			ini.putString("AuthMode", intent.getStringExtra("Auth"));
			ini.putString("EncrypType", intent.getStringExtra("Encrypt"));
			ini.apply();
			rebuild();
		}
	}

	void updateUI()
	{
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference("Ssid").setSummary(ini.getString("Ssid", ""));
		findPreference("AuthMode").setSummary(ini.getString("AuthMode", ""));
		findPreference("EncrypType").setSummary(ini.getString("EncrypType", ""));
		if(this.mSave!=null)
		{
			mSave.setEnabled(mCanConfig);
		}
	}

	void onSave()
	{
		SharedPreferences ini 		= PreferenceManager.getDefaultSharedPreferences(this);
		StringBuilder param	= new StringBuilder();
		param.append("Enable=");
		// Enable is sent as "1" or "0".
		param.append(ini.getBoolean("Enable",false)?"1":"0");
		param.append("&Ssid=");
		param.append(HttpTool.encodeURIComponent(ini.getString("Ssid","")));
		param.append("&AuthMode=");
		param.append(HttpTool.encodeURIComponent(ini.getString("AuthMode","")));
		param.append("&EncrypType=");
		param.append(HttpTool.encodeURIComponent(ini.getString("EncrypType","")));
		param.append("&Password=");
		// The password is sent encoded as stored; for example "p&ss word" would become
		// "p%26ss%20word".
		param.append(HttpTool.encodeURIComponent(ini.getString("Password","")));
		String cmd	= "setwifi.xml?"+param.toString();
		// Only the page name "setwifi.xml" is logged, so the password and the other values stay
		// out of the log.
		Log.w(TAG, HttpTool.GetUri(cmd));
		submitAjax(cmd);
	}
}
