/*
 * Backs a list with ListData items: each row shows the item's text field and reuses a recycled
 * view when one is given. Item ids are positions, and the adapter keeps the caller's list rather
 * than a copy.
 */
package com.iflytek.ilaw.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.model.ListData;

import java.util.List;

/**
 * 地区、学校、班级选择列表
 */
public class ChooseListAdapter extends BaseAdapter {

	private List<ListData> list;

	public ChooseListAdapter(List<ListData> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ListData getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with false takes layout params from it without attaching the row,
			// which the ListView does itself.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.layout_listitem, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText(getItem(position).text);
		return convertView;
	}
}
