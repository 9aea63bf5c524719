/*
 * Loads the device's wired network settings, lets the user edit them as preferences, and sends
 * them back. Once the device is online, onDevOnline asks for "wire.xml"; onAjaxAck routes the
 * reply to onAjaxWireAck, which copies the parsed fields into the default SharedPreferences and
 * only then builds the screen from them. Edits go through the change listeners to updateUI, which
 * refreshes summaries and field states. Save reads the same preferences back and submits a
 * "setwire.xml" query built from them.
 */
package com.quabebex.p2pmaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;

public class DevBasicNetworkPage extends DevConfigPage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(R.string.basic_net_config);
	}

    /**
     * Runs for each "wire.xml" reply, so the screen is built only after the first reply arrives.
     * Values are written to the preferences first because the rebuilt EditTextPreferences and
     * updateUI read them from there.
     */
    void onAjaxWireAck(String xml) {
    	XmlAck_Wire cfg = new XmlAck_Wire();
    	cfg.Parse(xml);
        
    	this.mCanConfig = cfg.CanConfig;

    	SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edt = ini.edit();
    	// The port is stored as a string because EditTextPreference keeps its value as a string
    	// under the same key.
    	edt.putString("port", String.valueOf(cfg.port));
    	edt.putString("ip", cfg.ip);
    	edt.putString("dns0", cfg.Dns0);
    	edt.putString("dns1", cfg.Dns1);
    	edt.putString("mac", cfg.Mac);
    	edt.putString("gateway", cfg.Gateway);
    	edt.putString("netmask", cfg.SubnetMask);
    	// Only a Style of exactly "dhcp" counts as DHCP; any other value is stored as false and
    	// shown and saved as static.
    	edt.putBoolean("dhcp", cfg.Style.compareTo("dhcp") == 0);
    	edt.putBoolean("online", cfg.CableConnect);
    	// apply() updates the in-memory preferences at once, so the rebuild just below already
    	// sees these values.
    	edt.apply();
    	
    	// reload update from pref
    	createPreferenceHierarchy();
		
		// request update ui when change
    	addChangeListener("port");
    	// Listeners are attached only after the new screen is set, because findPreference looks
    	// keys up in the current screen.
    	addChangeListener("dhcp");
    	addChangeListener("ip");
    	addChangeListener("netmask");
    	addChangeListener("gateway");
    	addChangeListener("dns0");
    	addChangeListener("dns1");
    }

	void onAjaxSetWireAck(String xml) {
		
	}
	
	public DevBasicNetworkPage() {
	}
	    
    /**
     * Each rebuild creates a fresh screen whose keyed preferences show the values now stored in
     * the default SharedPreferences.
     */
    PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
		PreferenceScreen screen = root;

        SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);

    	EditTextPreference pref;
        
    	pref = new EditTextPreference(this);
    	pref.setKey("port");
    	pref.setTitle(R.string.port);
    	pref.setDialogTitle(R.string.port);
    	screen.addPreference(pref);

    	// The switch is set from the stored flag explicitly, so it matches the value that was just
    	// written from the device reply.
    	boolean dhcp = ini.getBoolean("dhcp", false);
    	SwitchPreference pswitch = new SwitchPreference(this);
    	pswitch.setKey("dhcp");
    	pswitch.setTitle(R.string.dhcp);
    	pswitch.setChecked(dhcp);
    	screen.addPreference(pswitch);
    	
    	pref = new EditTextPreference(this);
    	pref.setKey("ip");
    	pref.setDialogTitle("IP");
    	pref.setTitle("IP");   	    	
    	screen.addPreference(pref);

    	pref = new EditTextPreference(this);
    	pref.setKey("netmask");
    	pref.setTitle(R.string.netmask);
    	pref.setDialogTitle(R.string.netmask);
    	screen.addPreference(pref);

    	pref = new EditTextPreference(this);
    	pref.setKey("gateway");
    	pref.setTitle(R.string.gateway);
    	pref.setDialogTitle(R.string.gateway);
    	screen.addPreference(pref);

    	pref = new EditTextPreference(this);
    	pref.setKey("dns0");
    	pref.setTitle(R.string.primary_dns);
    	pref.setDialogTitle(R.string.primary_dns);
    	screen.addPreference(pref);

    	pref = new EditTextPreference(this);
    	pref.setKey("dns1");
    	pref.setTitle(R.string.second_dns);
    	pref.setDialogTitle(R.string.second_dns);
    	screen.addPreference(pref);

    	pref = new EditTextPreference(this);
    	pref.setDialogTitle("MAC");
    	pref.setTitle("MAC");
    	pref.setKey("mac");
    	pref.setSummary(ini.getString("mac", ""));
    	// MAC and status are shown only: setReadOnly blocks editing and turns off persistence, and
    	// their summaries are set here rather than in updateUI.
    	setReadOnly(pref);
    	
    	screen.addPreference(pref);
    	
    	pref = new EditTextPreference(this);
    	pref.setKey("status");
    	pref.setTitle(R.string.status);
    	pref.setDialogTitle(R.string.status);
    	// The summary comes from the device's CableConnect flag as stored under "online", e.g.
    	// true shows the online string.
    	pref.setSummary(ini.getBoolean("online", false)?R.string.online:R.string.offline);
    	setReadOnly(pref);
    	
    	screen.addPreference(pref);
    	
		// The screen must be installed before updateUI, since updateUI finds every preference by
		// key in it.
		setPreferenceScreen(screen);
        
		updateUI();
        
        return root;
    }

    @Override
    void onAjaxAck(String ajaxUrl, String xml) {
        // The command is compared exactly against the two known names; any other reply is ignored.
        String cmd = HttpTool.GetUri(ajaxUrl);
        if (cmd.compareTo("wire.xml") == 0) {
        	onAjaxWireAck(xml);
        } else if (cmd.compareTo("setwire.xml") == 0) {
        	onAjaxSetWireAck(xml);	
        }    	
    }
    
    @Override
    protected void onDevOnline() {
    	super.onDevOnline();
        // The request is sent each time the device comes online, including the first check in the
        // base onCreate.
        submitAjax("wire.xml");    	
    }

    @Override
    protected void onDevOffline() {
    	super.onDevOffline();
    }

    @Override
    void updateUI() {
    	SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
    	findPreference("port").setSummary(ini.getString("port", ""));
    	findPreference("dhcp").setSummary(ini.getBoolean("dhcp", false)?R.string.dhcp:R.string.static_ip);
    	findPreference("ip").setSummary(ini.getString("ip", ""));
    	findPreference("netmask").setSummary(ini.getString("netmask", ""));
    	findPreference("gateway").setSummary(ini.getString("gateway", ""));
    	findPreference("dns0").setSummary(ini.getString("dns0", ""));
    	findPreference("dns1").setSummary(ini.getString("dns1", ""));
    	findPreference("ip").setSummary(ini.getString("ip", ""));
    	
    	boolean dhcp = ini.getBoolean("dhcp", false);
    	// With DHCP on, the address fields are disabled, since the device assigns them.
    	findPreference("ip").setEnabled(!dhcp);
    	findPreference("netmask").setEnabled(!dhcp);
    	findPreference("gateway").setEnabled(!dhcp);
    	findPreference("dns0").setEnabled(!dhcp);
    	findPreference("dns1").setEnabled(!dhcp);

    	// mSave exists only once the options menu has been created; onCreateOptionsMenu applies
    	// mCanConfig itself for the other order.
    	if(mSave != null) {
        	mSave.setEnabled(mCanConfig);    		
    	}    	
    }
    
    @Override
    void onSave() {
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		StringBuilder params = new StringBuilder();
    	params.append("IP_Style=");
    	params.append(ini.getBoolean("dhcp", false)?"dhcp":"static");
    	
    	params.append("&ip=");
    	params.append(HttpTool.encodeURIComponent(ini.getString("ip", "")));
    	params.append("&SubnetMask=");
    	params.append(HttpTool.encodeURIComponent(ini.getString("netmask", "")));
    	params.append("&gateway=");
    	params.append(HttpTool.encodeURIComponent(ini.getString("gateway", "")));
    	params.append("&dns0=");
    	params.append(HttpTool.encodeURIComponent(ini.getString("dns0", "")));
    	params.append("&dns1=");
    	params.append(HttpTool.encodeURIComponent(ini.getString("dns1", "")));
    	params.append("&port=");
    	params.append(HttpTool.encodeURIComponent(ini.getString("port", "")));
    
    	String url = "setwire.xml?";
    	url += params.toString();
    	Log.w(TAG, url);
    	submitAjax(url);
    }
}
