/*
 * Gives popup lists the same single-text rows as ChooseListAdapter by delegating everything to it.
 */
package com.iflytek.ilaw.adapter;

import android.content.Context;

import com.iflytek.ilaw.model.ListData;

import java.util.List;

/**
 * 弹出选择列表的适配器，列表项与选择列表相同
 */
public class SimpleListAdapter extends ChooseListAdapter {

	public SimpleListAdapter(Context context, List<ListData> list) {
		super(list);
	}
}
