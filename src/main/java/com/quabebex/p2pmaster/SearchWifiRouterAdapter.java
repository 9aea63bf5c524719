/*
 * Supplies rows for SearchWifiRouterPage's list from the router ArrayList it is given. It keeps a
 * reference to that list, so rows follow its contents after notifyDataSetChanged. getView reuses a
 * recycled SearchWifiRouterItemView or creates one, and refills it from the router at that
 * position.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

final class SearchWifiRouterAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<tagWifiRouter> routers;

	/**
	 * This constructor leaves routers null, and in that state getView returns null.
	 */
	public SearchWifiRouterAdapter(Context c) {
		mContext = c;
	}

	public SearchWifiRouterAdapter(Context c,
			ArrayList<tagWifiRouter> routers) {
		mContext = c;
		this.routers = routers;
		
	}

	@Override
	public int getCount() {
		return routers.size();
	}

	@Override
	public Object getItem(int position) {
		return routers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View result = null;
		SearchWifiRouterItemView appView = null;
		if (routers == null) {
			result = null;
		} else {
		 if (convertView == null) {    
             appView = new SearchWifiRouterItemView(mContext);    
             appView.updateView(routers.get(position));    
         } else {  
             // Recycled views come from this adapter, so the cast matches the type created above.
             appView = (SearchWifiRouterItemView)convertView;  
             appView.updateView(routers.get(position));    
         }    
		 result = appView;
		 
		}
		return result;
	}
}
