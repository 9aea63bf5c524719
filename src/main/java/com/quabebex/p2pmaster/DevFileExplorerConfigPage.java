package com.quabebex.p2pmaster;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quabebex.p2pmaster.LocalRecordExplorerActivity.FolderItemAdapter;

import java.util.ArrayList;

/**
 * Shows the contents of one folder on the device and lets the user move down into it. The folder
 * comes from the "path" extra, or "/sd" without one. The activity registers as an ajax listener on
 * the connection held by DevConfigActivity, and an XmlAck_FolderContent parser reaches the device
 * through OnSubmitAjaxRequest. Replies come through onMsg and onAjaxAck to the parser, and its
 * events copy the parsed items into the list. Tapping a folder stacks another copy of this
 * activity on the subpath, and tapping an .avi file opens LiveVideoActivity.
 */
public class DevFileExplorerConfigPage extends Activity
implements DevConnect.ICallBack,XmlAck_FolderContent.IFolderContentCB
{
	static String		TAG				= "";
	String mPath			= "/sd";
	/**
	 * Read once, when the activity is created, from DevConfigActivity's static field.
	 */
	int mIdx				= DevConfigActivity.mDevIdx;
	DevWifiConfigPage mDevWifiConfigPage = DevWifiConfigPage.gDevWifiConfigPage;
	DevConnect	mDevConnect	= null;
	
    ListView mListView;
    /**
     * Backing list of the adapter; syncFolderContent refills it from the parser.
     */
    private ArrayList<tagFolderContentItem> mArrFolderContentItem;
    private FolderItemAdapter mFolderContentAdapter;

    XmlAck_FolderContent m_folderContent;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_wifi_router_item);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null)
		{
			if(bundle.containsKey("path"))
			{
				mPath			= bundle.getString("path");
			}
		}
		
		setTitle(mPath);
		
		mDevConnect		= DevConfigActivity.mDevConnect;
		if(mDevConnect!=null && mDevConnect.mMsgMan==null)
		{
			
		}
		mDevConnect.SetCB(mDevConnect.mMsgMan);
		Log.d(TAG,"mDevConnect="+mDevConnect+","+"mDevConnect.mMsgMan="+mDevConnect.mMsgMan);
		// Registered so that replies on the shared connection reach this activity; onDestroy
		// removes it again.
		mDevConnect.mMsgMan.AddAjaxListener(this);
		
		mListView= (ListView) this.findViewById(R.id.listview);
		
		mArrFolderContentItem = new ArrayList<tagFolderContentItem>();
		mFolderContentAdapter	= new FolderItemAdapter(this,
				mArrFolderContentItem);
		mListView.setAdapter(mFolderContentAdapter);		
		
        mListView.setOnItemClickListener(lvLis);
        m_folderContent		= new XmlAck_FolderContent();
        // The callback is set before OpenPath, so any request or event raised from there already
        // reaches this activity.
        m_folderContent.m_pcb	= this;
        
        m_folderContent.OpenPath(mPath);
        
	}
	/**
	 * Logs the new orientation only; the list and the request state stay as they are.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{   
	   try
	   {
	         super.onConfigurationChanged(newConfig);
	         if (this.getResources().getConfiguration().orientation
	                        == Configuration.ORIENTATION_LANDSCAPE) 
	         {
	                Log.v(TAG,"onConfigurationChanged_ORIENTATION_LANDSCAPE");
	         }
	         else if (this.getResources().getConfiguration().orientation
	                            == Configuration.ORIENTATION_PORTRAIT) 
	         {
	                Log.v(TAG,"onConfigurationChanged_ORIENTATION_PORTRAIT");
	         }
	   } 
	   catch (Exception ex)
	   {
			ex.printStackTrace();
	   }
	}		
	@Override
	public void onDestroy()
	{
		// Unregisters before the activity goes away, so replies are no longer passed to a finished
		// page.
		mDevConnect.mMsgMan.RemoveAjaxListener(this);
		super.onDestroy();
		
	}
	protected int submitAjax(String req)
	{

		Log.w(TAG, "request=" + req);
		// Returns SubmitAjax's result unchanged, which is also what OnSubmitAjaxRequest hands back
		// to the parser.
		int ret = mDevConnect.SubmitAjax(req);
		return ret;
	}
	
	// ICallBack
	@Override
	public void onMsg(String msgText)
	{
		Log.w(TAG, msgText);
		TextProtocol tp = new TextProtocol();
		tp.Parse(msgText);
		// Only messages whose cmd is "ajax" carry a reply; other messages are logged and dropped.
		if (tp.GetString("cmd").compareTo("ajax") == 0)
		{
			String ajaxUrl = tp.GetString("ajaxUrl");
			String xml	= tp.GetString("ajaxAckXml");
			onAjaxAck(ajaxUrl,xml);
		}
	}
	/**
	 * This page shows no video, so frames are ignored.
	 */
	@Override
	public void onVideoFrame(byte[] data, int format)
	{}
	
	void onAjaxAck(String ajaxUrl,String xml)
	{
		Log.d(TAG,"onAjaxAck,this="+this.getClass().toString());
		// Stacked explorer activities all listen on the same connection. Only the one whose mPath,
		// URL-encoded as XmlAck_FolderContent sends it, equals the reply's Folder parameter parses it.
		if (HttpTool.GetUri(ajaxUrl).compareToIgnoreCase("FolderContent.xml")==0)
		{
			UrlTool tool	= new UrlTool();
			tool.Parse(ajaxUrl);
			String Folder	= tool.getParam("Folder");
			if(Folder!=null)
			{
				// The compare is on the encoded form, because the Folder parameter holds the path
				// as it was encoded for the request.
				if(Folder.compareTo(HttpTool.encodeURIComponent(mPath))==0)
				{
					m_folderContent.Parse(xml);
				}
			}
		}
	}
	@Override
	public int OnSubmitAjaxRequest(String ajaxUrl)
	{
		int ret	= submitAjax(ajaxUrl);
		return ret;
	}
	@Override
	public void OnFolderContentEvent(eFolderContentEvent evt)
	{
		// The parsed list holds every page received so far, so each event shows it whole.
		if(evt==eFolderContentEvent.eFolderContentEvent_EmptyContent)
		{
			mArrFolderContentItem.clear();
		}
		syncFolderContent();
	}
    private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() 
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// The position indexes the list copied into the adapter, so it matches the row that
			// was tapped.
			tagFolderContentItem item	= mArrFolderContentItem.get(position);
			String path	= m_folderContent.GetCurPath();
			// The child path is built from the parser's current path, for example "/sd" and "DCIM"
			// give "/sd/DCIM".
			path	+="/"+item.m_name;
			if(item.isFolder())
			{
				Intent intent = new Intent();
				intent.putExtra("path",path);
				intent.setClass(DevFileExplorerConfigPage.this,
						DevFileExplorerConfigPage.class);
				// Each folder opens a new instance on top of this one, so Back returns to the
				// parent folder.
				startActivity(intent);
			}
			else
			{
				String ext	= FileTool.getFileExt(item.m_name);
				Log.w(TAG, "ext="+ext);
				// Only .avi files open a player; tapping any other file does nothing.
				if(ext.compareToIgnoreCase(".avi")==0)
				{
					String url	= path;
					Intent intent = new Intent();
					// The device index and the file's device path tell the player what to play.
					intent.putExtra("idx",mIdx);
					intent.putExtra("url",url);
					intent.setClass(DevFileExplorerConfigPage.this,
							LiveVideoActivity.class);
					startActivity(intent);
				}
			}
		}
    	
    }; 
    /**
     * Replaces the adapter list with all the items parsed so far, so that an item of an earlier
     * page is not added again when the next page arrives.
     */
    void syncFolderContent()
    {
    	mArrFolderContentItem.clear();
    	int nc		= m_folderContent.m_lstItem.size();
    	for(int i=0;i<nc;i++)
    	{
    		tagFolderContentItem item		= m_folderContent.m_lstItem.get(i);
    		mArrFolderContentItem.add(item);
    	}
    	// Without this call the ListView would keep showing the rows it had before.
    	mFolderContentAdapter.notifyDataSetChanged();
    }
}
