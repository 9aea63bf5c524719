/*
 * Lists the files in the record folder under the app root path and opens a tapped file in any app
 * that handles video. onCreate creates an empty list shared by the activity and FolderItemAdapter,
 * and InitContent then fills it and notifies the adapter. FolderItemView draws each entry with its
 * name, size text and an icon.
 */
package com.quabebex.p2pmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class LocalRecordExplorerActivity extends Activity{

    ListView mListView;
    protected String TAG = "LocalRecordExplorerActivity";
    /**
     * Set when the activity instance is constructed; both the listing and the click handler join
     * file names onto this path.
     */
    String mPath = MainActivity.getRootPath()+"/P2PMaster/record";
    private ArrayList<tagFolderContentItem> mArrFolderContentItem;
    private FolderItemAdapter mFolderContentAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_wifi_router_item);
        setTitle(R.string.LOCAL_RECORD);
        this.mListView = (ListView)this.findViewById(R.id.listview);
        mArrFolderContentItem = new ArrayList<tagFolderContentItem> ();
        mFolderContentAdapter = new FolderItemAdapter(this, mArrFolderContentItem);
        this.mListView.setAdapter(mFolderContentAdapter);
        this.mListView.setOnItemClickListener(lvLis);
        
        InitContent()	;
    }
    
    /**
     * Rebuilds the full path from the row position and passes a file URI with a generic video type
     * to ACTION_VIEW, so any installed player can take it.
     */
    private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener(){
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    	{
			tagFolderContentItem item = mArrFolderContentItem.get(position);
			String filepath = mPath+"/"+item.m_name;
			Log.w(TAG, "filepath=" + filepath);
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(filepath);
			intent.setDataAndType(Uri.fromFile(file), "video/*");
			LocalRecordExplorerActivity.this.startActivity(intent);
    	}
    };
    
    protected void InitContent()
	{
		File f = new File(mPath);
		File[] files = f.listFiles();
		// listFiles() returns null when the record folder does not exist yet
		if (files != null) {
			// Subdirectories are skipped, so only plain files are listed; m_time stays empty and
			// m_size keeps the length in bytes for the size text.
			for (File current : files) {
				if(!current.isDirectory()){
					tagFolderContentItem item = new tagFolderContentItem();
					item.m_type = "file";
					item.m_name = current.getName();
					item.m_time = "";
					item.m_size = current.length();
					mArrFolderContentItem.add(item);
				}
			}
		}
		
		// The list was filled after setAdapter, so the adapter is told the shared list changed and
		// the ListView re-reads its count and rows.
		mFolderContentAdapter.notifyDataSetChanged(); 
	}
    
    static final class FolderItemAdapter extends BaseAdapter
    {
    	private Context mContext;
    	private ArrayList<tagFolderContentItem> mFolderContentItems;
    	
		/**
		 * This constructor leaves the item list unset, a case that getView checks for by returning
		 * null.
		 */
		public FolderItemAdapter(Context c)
		{
			mContext = c;
		}
		
    	public FolderItemAdapter(Context c, ArrayList<tagFolderContentItem> folderContentItems)
		{
			mContext = c;
			mFolderContentItems = folderContentItems;
		}
    	
        @Override
        public int getCount() {
        	
            return mFolderContentItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mFolderContentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderItemView appView = null;

            if (mFolderContentItems == null) {
                return null;
            }
            // A recycled row passed back by the ListView is reused, and otherwise a new row is
            // built; in both cases it is refilled from the item at this position.
            if (convertView == null) {
                appView = new FolderItemView(mContext);
                appView.updateView(mFolderContentItems.get(position));
            } else {
                appView = (FolderItemView) convertView;
                appView.updateView(mFolderContentItems.get(position));
            }
            return appView;

        }
    }
	
    static final class FolderItemView extends LinearLayout
    {
    	private ImageView mImageView;
    	private Context mContext;
    	private TextView mTextView;
    	private TextView mDetailText;
    	
        public FolderItemView(Context c)
        {
        	super(c);
        	mContext = c;
        	this.initialize (mContext);
        }
 
        public void initialize(Context c)
        {
        	mContext = c;
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflates the row layout without a parent and adds it as this LinearLayout's child,
			// keeping its icon and two text views for updateView.
			View convertView = inflater.inflate(R.layout.folder_content_item, null);
			mImageView = (ImageView)convertView.findViewById(R.id.images_id);
			mTextView = (TextView)convertView.findViewById(R.id.text_title);
			mDetailText = (TextView)convertView.findViewById(R.id.text_detail);
			mTextView.getPaint().setFakeBoldText(true);  
			this.addView(convertView);
			
			return;
        }
        
        public void updateView(tagFolderContentItem item) {

        	mTextView.setText(String.format(" %s", item.m_name));
        	if(item.isFolder()){
        		mImageView.setImageResource(R.drawable.folder);
        		mDetailText.setText(R.string.folder);
        	}
        	else
        	{
        		String strSize = GetFileSizeDesc(item.m_size);
        		mDetailText.setText(strSize);
        		
        		// Any name containing .avi anywhere, not only at the end, gets the AVI icon; other
        		// files get the launcher icon.
        		if(item.m_name.indexOf(".avi") != -1){
        			mImageView.setImageResource(R.drawable.avi);
        		}
        		else{ 
        			mImageView.setImageResource(R.drawable.ic_launcher);
        		}
			}
        	mTextView.setTextColor(Color.GREEN);
        }
        
        /**
         * Chooses the unit by the thresholds 1024 and 1024*1024 bytes: 512 gives "512 Bytes", 1536
         * gives 1536/1024 = "1.50 KB", and 3145728 gives "3.00 MB".
         */
        String GetFileSizeDesc(long iSize)
        {
        	String strSize = "";
        	if(iSize < 1024)
        	{
        		strSize = String.format("%d Bytes", iSize);
        	}
        	else if(iSize < 1024 * 1024)
        	{
        		strSize = String.format("%.2f KB", iSize* (1.0) / (1024));
        	}
        	else
        	{
        		strSize = String.format("%.2f MB", iSize*(1.0) / (1024 * 1024));
        	}
        	return strSize;
        }
    }
    
}
