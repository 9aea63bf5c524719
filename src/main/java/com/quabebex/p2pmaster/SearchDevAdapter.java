/*
 * Supplies rows for SearchDevActivity's list from the ArrayList it is given. It keeps a reference
 * to that list, so the count and rows follow whatever the list holds when notifyDataSetChanged is
 * called. getView reuses a recycled SearchDevItemView when one is offered, otherwise creates one,
 * and refills it from the entry at that position.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

final class SearchDevAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<SearchDevInfo> searchDevInfos;

	/**
	 * This constructor leaves searchDevInfos null, and in that state getView returns null.
	 */
	public SearchDevAdapter(Context c) {
		mContext = c;
	}

	public SearchDevAdapter(Context c,
			ArrayList<SearchDevInfo> searchDevInfos) {
		mContext = c;
		this.searchDevInfos = searchDevInfos;
		
	}

	@Override
	public int getCount() {
		return searchDevInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return searchDevInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View result = null;
		SearchDevItemView appView = null;
		if (searchDevInfos == null) {
			result = null;
		} else {
		 if (convertView == null) {    
             appView = new SearchDevItemView(mContext);    
             appView.updateView(searchDevInfos.get(position));    
         } else {  
             // Recycled views come from this adapter's own rows, so the cast matches the type
             // created above.
             appView = (SearchDevItemView)convertView;  
             appView.updateView(searchDevInfos.get(position));    
         }    
		 result = appView;
		 
		}
		return result;
	}
}
