package com.evredex.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evredex.model.WeatherCell;

import java.util.ArrayList;

/**
 * One row per cell, showing its label.
 */
public class OptionsAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<WeatherCell> cells;

	public OptionsAdapter(Context context, ArrayList<WeatherCell> cells) {
		this.context = context;
		this.cells = cells;
	}

	public int getCount() {
		return cells.size();
	}

	public Object getItem(int position) {
		return cells.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		row.setText(cells.get(position).label);
		return row;
	}
}
