/*
 * Adds a new device entry or edits an existing one. The caller passes an "idx" extra: -1 opens an
 * empty form, and any other value loads that entry's text from the shared DevListMan and parses it
 * with TextProtocol into the address, port, user and password fields. The menu's search and
 * QR-scan items open other activities, and their results fill in the address field, plus the port
 * after a search. Save joins the four fields into CRLF-separated key=value text and passes it to
 * AddDev or EditDev. A zero result closes the screen.
 */
package com.quabebex.p2pmaster;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zxing.activity.CaptureActivity;

public class DevInfoActivity extends SherlockActivity {
	static String TAG = "";	
	/**
	 * Read from the global when the activity object is built, so MainActivity.gMainActivity must
	 * already be set; the next field reads the device list manager through it.
	 */
	protected MainActivity mMainActivity = MainActivity.gMainActivity;
	protected DevListMan mDevListMan = mMainActivity.mDevListMan;
	/**
	 * Index of the entry being edited; -1 means add mode, and onOptionsItemSelected uses it to
	 * choose AddDev or EditDev.
	 */
	protected int mIdx = -1;
	protected MenuItem mSave;
	protected MenuItem mSearch;
	protected MenuItem mScanQRCode;
	
    /**
     * Request codes that let onActivityResult tell which launched activity is replying.
     */
    protected final int mRequestSearchDev = 10;
    protected final int mRequestScanQRCode = 11;
    
	protected TextView m_addr;
	protected TextView m_port;
	protected TextView m_user;
	protected TextView m_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dev_info);
		
    	m_addr = (TextView)findViewById(R.id.addr);
    	m_port = (TextView)findViewById(R.id.port);
    	m_user = (TextView)findViewById(R.id.user);
    	m_password = (TextView)findViewById(R.id.password);

		m_addr.setHint(R.string.addr_comment);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();   	
    	// The caller must supply idx; -1 selects add mode and every other value is treated as an
    	// index into DevListMan.
    	int idx = extras.getInt("idx");
    	if (idx == -1){
    		setTitle(R.string.ADD_DEV);
    	}
    	else{
    		setTitle(R.string.EDIT);
    		mIdx = idx;
    		String devInfo = mDevListMan.GetDevInfo(idx);
    		TextProtocol tp = new TextProtocol();
    		tp.Parse(devInfo);

    		String addr = tp.GetString("addr");
    		String port = tp.GetString("port");
    		String user = tp.GetString("user");
    		String password = tp.GetString("password");
    		
    		m_addr.setText(addr);
    		m_port.setText(port);
    		m_user.setText(user);
    		m_password.setText(password);
    	}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		mSearch = menu.add(R.string.search);
		mSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		mScanQRCode = menu.add(R.string.scan_QRCode);
		mScanQRCode.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		mSave = menu.add(R.string.save);
		mSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item){
		if (mSave == item){
	    	// Looks up the same views that onCreate stored in the m_ fields.
	    	TextView addr = (TextView)findViewById(R.id.addr);
	    	String szAddr = addr.getText().toString();
	    	// An empty address is refused with a toast and the screen stays open, so no
	    	// half-filled entry reaches the list.
	    	if (szAddr == null || szAddr.isEmpty()){
	    		Toast.makeText(this, R.string.invalid_addr, Toast.LENGTH_SHORT).show();
	    		return true;
	    	}
	
	    	TextView port = (TextView)findViewById(R.id.port);
	    	TextView user = (TextView)findViewById(R.id.user);
	    	TextView password = (TextView)findViewById(R.id.password);
	    	
	    	// For example, address cam1, port 80, user admin and an empty password give
	    	// "addr=cam1\r\nport=80\r\nuser=admin\r\npassword=\r\n", the same keys onCreate reads
	    	// back through TextProtocol.
	    	String param = String.format("addr=%s\r\nport=%s\r\nuser=%s\r\npassword=%s\r\n", 
	    			addr.getText(), port.getText(), 
	    			user.getText(), 
	    			password.getText()
	    			);
	    	int ret = 0;
	    	if (mIdx == -1){
	    		ret = mDevListMan.AddDev(param);
	    	}
	    	else{
	    		ret = mDevListMan.EditDev(mIdx, param);
	    		// Called after every edit, whatever EditDev returned, so the main screen's push
	    		// alias indexes match the changed list.
	    		MainActivity.gMainActivity.refreshPushAliasIndex();
	    	}
	    	
	    	// Only a zero return counts as success; any other value keeps the form open so the
	    	// user can change it.
	    	if (ret == 0){
	    		finish();
	    	}
	    	else{
	    		Toast.makeText(this,  "Fail operation,device maybe exists already.", 2000).show();
	    	}
		}
		else if (mSearch == item){
			Intent intent = new Intent();
			intent.setClass(this, SearchDevActivity.class);
			startActivityForResult(intent, mRequestSearchDev);
		}
		else if (mScanQRCode == item){
	        Intent openCameraIntent = new Intent(this,CaptureActivity.class);
	        startActivityForResult(openCameraIntent, mRequestScanQRCode);
		}
		else{
			Log.d("", "cancel");
		}
		return true;
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK is handled; a cancelled search or scan leaves the fields as they were.
		switch (resultCode){
		case RESULT_OK:{
			if (requestCode == mRequestSearchDev){
				Bundle bundle = intent.getExtras();
				String addr = bundle.getString("addr");
				String port = bundle.getString("port");
				
				m_addr.setText(addr);
				m_port.setText(port);
			}
			else if (requestCode == mRequestScanQRCode){
				Bundle bundle = intent.getExtras();
				// The scanned text goes into the address field only, and the port is left
				// unchanged.
				String szUID = bundle.getString("result");
				m_addr.setText(szUID);
			}
			break;
		}
		}
	}
}
