/*
 * A list row view that inflates the devlist_item layout into itself and shows one device.
 * initialize looks up an image and three text views. updateView fills them from a DevInfo, and
 * falls back to the app icon when the device's image file cannot be decoded.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final
class DevItemView extends LinearLayout {
	private ImageView mImageView;
	private TextView text_id;
	private TextView text_info;
	private TextView text_url;                           
	private Context mContext;                  
	
	public DevItemView(Context context) {                                                                                           
		super(context);
		mContext = context;
		initialize(context);                                                                       
	}    
	
	/**
	 * Called from the constructor; calling it again would add a second inflated copy of the row.
	 */
	public void initialize(Context c){                        
		mContext = c;  
		// The layout is inflated without a parent and then added as this LinearLayout's child.
		View view = LayoutInflater.from(mContext).inflate(R.layout.devlist_item, null);
		
		mImageView = (ImageView) view.findViewById(R.id.images_id);
		
		text_id = (TextView) view.findViewById(R.id.text_id);  
		// Fake bold draws the device id heavier without needing a bold font.
		text_id.getPaint().setFakeBoldText(true);
		
		text_info = (TextView) view.findViewById(R.id.text_info);
		text_info.setTextColor(Color.GRAY);
		
		text_url  = (TextView) view.findViewById(R.id.text_url);
		this.addView(view);
	}                                                          
	
	public void updateView(DevInfo info){
		String pathName = info.getImage();
		
		// decodeFile returns null for a missing or unreadable file, for example a device with no
		// saved title.jpg, and that case shows the launcher icon instead.
		Bitmap bm = BitmapFactory.decodeFile(pathName);
		if (bm == null){
			Log.w("", "fail load titlePath:" + pathName);
			mImageView.setImageResource(R.drawable.ic_launcher);
		}
		else{
			mImageView.setImageBitmap(bm);
		}
		
		text_id.setText(info.getText_id());  
		text_info.setText(info.getText_infos());  
		text_url.setText(info.getText_url());     
	}
}
