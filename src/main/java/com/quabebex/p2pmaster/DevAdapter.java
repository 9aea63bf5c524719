package com.quabebex.p2pmaster;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

/**
 * List adapter over device entries. Each row's edit and delete buttons act on the row position
 * that the row shows now.
 */
final class DevAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<DevInfo> devInfos;
	public DevAdapter(Context c) {
		mContext = c;
	}
	public DevAdapter(Context c, ArrayList<DevInfo> devInfos) {
		mContext = c;
		this.devInfos = devInfos;
	}

	public int getCount() {
		return devInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return devInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}
    public static final int LIST_DELETE_ITEM = 0;

	public View getView(final int position, View convertView, final ViewGroup parent) {
		if(devInfos == null) {
			return null;
		}
		
		View ret = null;
		
		if(convertView == null) {
			ret = new DevItemView(mContext);
			DevItemView view = (DevItemView) ret;
			view.updateView(devInfos.get(position));
			
	        Button button = (Button)ret.findViewById(R.id.btnEdit);
	        // Child buttons are made non-focusable so the list row itself still receives item
	        // clicks.
	        button.setFocusable(false);
	        button.getBackground().setAlpha(10);
	        button.setTextColor(Color.GREEN);

	        button = (Button)ret.findViewById(R.id.btnDelete);
	        button.setFocusable(false);
	        button.getBackground().setAlpha(10);
	        button.setTextColor(Color.RED);
	        
		} else {
			// A recycled row: its displayed content is refreshed, and its listeners are set anew below.
			ret = convertView;
			DevItemView view = (DevItemView) ret;
			view.updateView(devInfos.get(position));
		}

		// Set on new and recycled rows alike, so that they act on the position the row shows now.
		ret.findViewById(R.id.btnEdit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.gMainActivity.editDevInfo(position);
			}
		});

		ret.findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is not done here: it is posted to the main activity's list handler
				// as LIST_DELETE_ITEM, with the row index in arg1.
				Message msg = new Message();
				msg.what = LIST_DELETE_ITEM;	
				msg.arg1 = position;
				
				MainActivity.gMainActivity.mListHandler.sendMessage(msg);
			}
		});
		
		return ret;
	}

}
