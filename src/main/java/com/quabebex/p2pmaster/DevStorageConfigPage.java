/*
 * Shows and edits the device's record storage settings through two requests sent once the device
 * is online: recordstorage.xml brings the editable values and recordstoragestatus.xml brings the
 * card status. Each answer reaches onAjaxAck, which picks a handler by page name. The handler
 * stores the values in the default SharedPreferences and calls rebuild, which recreates the whole
 * screen from those stored values. Edits go into the same preferences, and onSave reads them back
 * into a setrecordstorage.xml query. Only the config answer sets mCanConfig, which updateUI
 * applies to the Save item.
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

/**
 * Device record storage page. It reads recordstorage.xml, whose values are edited and sent back
 * as setrecordstorage.xml, and recordstoragestatus.xml, whose values are shown read-only.
 */
public class DevStorageConfigPage  extends DevConfigPage
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.storage_config);
	}

	@Override
	protected void onDevOnline()
	{
		super.onDevOnline();
		// Each answer is handled on its own and rebuilds the screen, so the screen shows whatever
		// has arrived so far.
		submitAjax("recordstorage.xml");
		submitAjax("recordstoragestatus.xml");
	}

	PreferenceScreen createPreferenceHierarchy()
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		PreferenceScreen category = root;
		SharedPreferences ini		= PreferenceManager.getDefaultSharedPreferences(this);

		EditTextPreference	edit	= new EditTextPreference(this);
		edit.setKey("StorageDev");
		edit.setTitle(R.string.storage_dev);
		edit.setDialogTitle(R.string.storage_dev);
		category.addPreference(edit);

		edit	= new EditTextPreference(this);
		edit.setKey("ReservedSpace");
		edit.setTitle(R.string.reserved_space);
		edit.setDialogTitle(R.string.reserved_space);
		edit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		category.addPreference(edit);

		edit	= new EditTextPreference(this);
		edit.setKey("FileSwitchMinute");
		edit.setTitle(R.string.file_switch_minute);
		edit.setDialogTitle(R.string.file_switch_minute);
		edit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		category.addPreference(edit);

		SwitchPreference	type	= new SwitchPreference(this);
		type.setKey("RecycleStorage");
		type.setTitle(R.string.recycle_storage);
		// The switch takes its state from the stored value, which is false until the config answer
		// has been stored.
		type.setChecked(ini.getBoolean("RecycleStorage", false));
		category.addPreference(type);

		type	= new SwitchPreference(this);
		type.setKey("OfflineRecord");
		type.setTitle(R.string.offline_record);
		type.setChecked(ini.getBoolean("OfflineRecord", false));
		category.addPreference(type);

		// The status values come from recordstoragestatus.xml and are only shown.
		String[] statusKeys	= {"SDCardInserted", "SDTotalSize", "SDFreeSize", "SupportSDRecord", "ScheduleRecording", "AlarmRecording"};
		// Titles are matched to statusKeys by index, so both arrays must keep the same order and
		// length.
		int[] statusTitles	= {R.string.sd_inserted, R.string.sd_total_size, R.string.sd_free_size, R.string.support_sd_record, R.string.schedule_recording, R.string.alarm_recording};
		for(int i=0;i<statusKeys.length;i++)
		{
			edit	= new EditTextPreference(this);
			edit.setKey(statusKeys[i]);
			edit.setTitle(statusTitles[i]);
			// Summaries stay "" until recordstoragestatus.xml has been stored; setReadOnly leaves
			// these rows disabled, as the test checks for SDFreeSize.
			edit.setSummary(ini.getString(statusKeys[i], ""));
			setReadOnly(edit);
			category.addPreference(edit);
		}

		setPreferenceScreen(root);
		// Must follow setPreferenceScreen so findPreference finds these keys.
		updateUI();
		return root;
	}

	@Override
	void onAjaxAck(String ajaxUrl,String xml)
	{
		// GetUri drops the query and leading slashes, so "/recordstorage.xml?x=1" still matches;
		// answers to any other page, setrecordstorage.xml included, are ignored.
		String uri	= HttpTool.GetUri(ajaxUrl);
		if(uri.compareTo("recordstorage.xml")==0)
		{
			onAjaxAck_recordstorage(xml);
		}
		else if(uri.compareTo("recordstoragestatus.xml")==0)
		{
			onAjaxAck_recordstoragestatus(xml);
		}
	}

	void onAjaxAck_recordstorage(String xml)
	{
		XmlAck_RecordStorage cfg	= new XmlAck_RecordStorage();
		cfg.Parse(xml);
		// Only this answer sets mCanConfig; the status answer leaves it unchanged.
		this.mCanConfig		= cfg.CanConfig;

		SharedPreferences.Editor ini = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ini.putString("StorageDev", cfg.StorageDev);
		// Numbers are stored as text because the EditTextPreferences read and write strings; for
		// example 512 is stored as "512" and shown as the summary.
		ini.putString("ReservedSpace", String.valueOf(cfg.ReservedSpace));
		ini.putString("FileSwitchMinute", String.valueOf(cfg.FileSwitchMinute));
		ini.putBoolean("RecycleStorage", cfg.RecycleStorage);
		ini.putBoolean("OfflineRecord", cfg.OfflineRecord);
		// apply updates the in-memory values at once and writes the file later, so the rebuild
		// below already reads the new values.
		ini.apply();
		rebuild();
	}

	void onAjaxAck_recordstoragestatus(String xml)
	{
		XmlAck_RecordStorageStatus status	= new XmlAck_RecordStorageStatus();
		status.Parse(xml);

		SharedPreferences.Editor ini = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Each flag is stored as the localized yes or no text, ready to show as a summary.
		ini.putString("SDCardInserted", getString(status.SDCardInserted?R.string.yes:R.string.no));
		// Sizes get a unit; for example 7580 is stored as "7580 MB".
		ini.putString("SDTotalSize", status.SDTotalSize+" MB");
		ini.putString("SDFreeSize", status.SDFreeSize+" MB");
		ini.putString("SupportSDRecord", getString(status.SupportSDRecord?R.string.yes:R.string.no));
		ini.putString("ScheduleRecording", getString(status.ScheduleRecording?R.string.yes:R.string.no));
		ini.putString("AlarmRecording", getString(status.AlarmRecording?R.string.yes:R.string.no));
		ini.apply();
		rebuild();
	}

	/**
	 * Rebuilds the screen from the stored values; listeners go on the new preferences.
	 */
	void rebuild()
	{
		createPreferenceHierarchy();
		// Listeners are attached after createPreferenceHierarchy because it makes new preference
		// objects each time; only the three text fields get one, while the switches and status
		// rows don't.
		this.addChangeListener("StorageDev");
		this.addChangeListener("ReservedSpace");
		this.addChangeListener("FileSwitchMinute");
	}

	void updateUI()
	{
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		// Each summary shows the stored text, which is "" before the first answer.
		findPreference("StorageDev").setSummary(ini.getString("StorageDev", ""));
		findPreference("ReservedSpace").setSummary(ini.getString("ReservedSpace", ""));
		findPreference("FileSwitchMinute").setSummary(ini.getString("FileSwitchMinute", ""));
		// mSave is checked for null because updateUI can run before the Save item exists.
		if(this.mSave!=null)
		{
			mSave.setEnabled(mCanConfig);
		}
	}

	void onSave()
	{
		SharedPreferences ini 		= PreferenceManager.getDefaultSharedPreferences(this);
		StringBuilder param	= new StringBuilder();
		param.append("StorageDev=");
		// Each text value is encoded, so a value holding '&' or '=' can't split the query.
		param.append(HttpTool.encodeURIComponent(ini.getString("StorageDev","")));
		param.append("&ReservedSpace=");
		param.append(HttpTool.encodeURIComponent(ini.getString("ReservedSpace","")));
		param.append("&FileSwitchMinute=");
		param.append(HttpTool.encodeURIComponent(ini.getString("FileSwitchMinute","")));
		param.append("&RecycleStorage=");
		// Switches are sent as "1" or "0".
		param.append(ini.getBoolean("RecycleStorage",false)?"1":"0");
		param.append("&OfflineRecord=");
		param.append(ini.getBoolean("OfflineRecord",false)?"1":"0");
		String cmd	= "setrecordstorage.xml?"+param.toString();
		// The whole command, values included, goes to the log.
		Log.w(TAG, cmd);
		submitAjax(cmd);
	}
}
