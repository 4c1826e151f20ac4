package com.milatia.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vestel.supertvcommunicator.TV;

import java.util.ArrayList;

/**
 * Rows of the TVs SearchActivity lists, over its own list: each shows the TV's name, the
 * selected one marked. A TV is listed once, by MAC address.
 */
public class TVListAdapter extends BaseAdapter {

	private final ArrayList<TV> tvList;
	private final Context context;

	public TVListAdapter(ArrayList<TV> tvList, Context context) {
		this.tvList = tvList;
		this.context = context;
	}

	/** Adds tv at the end, unless a TV with its MAC address is listed already. */
	public void add(TV tv) {
		if (indexOf(tv) < 0) {
			tvList.add(tv);
		}
	}

	public void addAtPosition(TV tv, int position) {
		tvList.add(Math.min(position, tvList.size()), tv);
	}

	/** Puts the fresh tv in the row of the saved TV, the one with its MAC address. */
	public void updateSavedTV(TV tv) {
		int position = indexOf(tv);
		if (position >= 0) {
			tvList.set(position, tv);
		}
	}

	public void clearItemList() {
		tvList.clear();
		notifyDataSetChanged();
	}

	private int indexOf(TV tv) {
		for (int i = 0; i < tvList.size(); i++) {
			if (tv.getMacAddress() != null && tv.getMacAddress().equalsIgnoreCase(tvList.get(i).getMacAddress())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return tvList.size();
	}

	@Override
	public Object getItem(int position) {
		return tvList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		TV tv = tvList.get(position);
		row.setText(tv.getName());
		row.setBackgroundColor(tv.isSelected() ? 0xff33b5e5 : 0);
		return row;
	}
}
