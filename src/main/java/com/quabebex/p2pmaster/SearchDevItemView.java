/*
 * Row view for one found device. initialize inflates the item layout into this LinearLayout once,
 * at construction. updateView sets the icon, text and colour on every bind, so a recycled row
 * shows only its new device.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SearchDevItemView extends LinearLayout {
	private ImageView mImageView;
	private TextView mTextView;
	private Context mContext;

	public SearchDevItemView(Context context) {
		super(context);
		mContext = context;
		initialize(mContext);
	}
 

	public void initialize(Context c) {
		mContext = c;
		// init view
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.search_devlist_item, null); 
		mImageView = (ImageView) view.findViewById(R.id.images_id);
		mTextView = (TextView) view.findViewById(R.id.text_addr_port);
			
		mTextView.getPaint().setFakeBoldText(true);
		addView(view);
	}

	/**
	 * Text is "ip:port", with ",uid" appended when the UID is non-empty. It is grey for an
	 * already-added device and red otherwise, matching the split in the activity title.
	 */
	public void updateView(SearchDevInfo info) { 
		int id = R.drawable.ic_launcher;    
		mImageView.setImageResource(id);
		String s=info.mIP+":"+info.mPort;
		if(!info.mUid.isEmpty()) s=s+","+info.mUid;
		mTextView.setText(s);
		mTextView.setTextColor(info.mHasAdd?Color.GRAY:Color.RED);
	}

}
