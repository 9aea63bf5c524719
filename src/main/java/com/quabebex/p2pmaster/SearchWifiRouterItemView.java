/*
 * Row view for one Wi-Fi router. It reuses the device-list item layout, inflated once into this
 * LinearLayout. updateView rewrites the icon and text on every bind, so a recycled row shows only
 * the new router.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SearchWifiRouterItemView extends LinearLayout {
	private ImageView mImageView;
	private TextView mTextView;
	private Context mContext;

	public SearchWifiRouterItemView(Context context) {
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

	public void updateView(tagWifiRouter info) { 
		int id = R.drawable.wifi;    
		mImageView.setImageResource(id);
		String s=info.Ssid+":";
		// %d formats the signal value, and %% emits a literal percent sign, giving for example
		// "MyWifi: Signal 72%".
		s=s+String.format(" Signal %d%%", info.Signal);
		mTextView.setText(s);
		mTextView.setTextColor(Color.GREEN);
	}

}
