package com.iflytek.ilaw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.model.ListData;

import java.util.List;

/**
 * 弹出选择列表的适配器
 */
public class SimpleListAdapter extends BaseAdapter {

	private Context context;
	private List<ListData> list;

	public SimpleListAdapter(Context context, List<ListData> list) {
		this.context = context;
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_simple_listitem, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText(getItem(position).text);
		return convertView;
	}
}
