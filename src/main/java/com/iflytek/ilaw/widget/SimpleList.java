/*
 * Presents a list of ListData items in a full-screen popup with a title and reports the tapped
 * item to a caller-supplied listener. The adapter is built once in init over the field list, so
 * setList refills that same list in place and notifies the adapter. Setters return this for
 * chaining. The title reaches the view only in show, and show does nothing until setParent gives
 * an anchor. Tapping an item calls the listener if one is set, then closes the popup.
 */
package com.iflytek.ilaw.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.adapter.SimpleListAdapter;
import com.iflytek.ilaw.model.ListData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleList {

	private TextView tv_title;
	private Context context;
	private ListView listview;
	private SimpleListAdapter adapter;
	private OnClickListener listener;

	private PopupWindow mPopupWindow;
	/**
	 * The adapter holds this same list, so it must be changed in place rather than replaced.
	 */
	private List<ListData> list = new ArrayList<ListData>();
	private View parent;
	private String title;

	public SimpleList(Context context) {
		this.context = context;
		try {
			init();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public SimpleList setParent(View parent) {
		this.parent = parent;
		return this;
	}
	
	public interface OnClickListener{
		public void onItemClick(ListData data);
	}
	
	
	public SimpleList setOnClickListener(SimpleList.OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Stored only; the title view is updated at the next show.
	 */
	public SimpleList setTitle(String title) {
		this.title=title;
		return this;
	}
	
	/**
	 * The argument must not be null; its items are copied, so later changes to it are not seen.
	 */
	public SimpleList setList(List<ListData> list) {
		this.list.clear();
		this.list.addAll(list);
		adapter.notifyDataSetChanged();
		return this;
	}
	
	/**
	 * 弹出框初始化
	 * 
	 * @throws IOException
	 * @throws JsonSyntaxException
	 */
	private void init() throws JsonSyntaxException, IOException {
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_simplelist, null);
		adapter = new SimpleListAdapter(context, list);
		listview = (ListView) view.findViewById(R.id.listview);
		listview.setAdapter(adapter);
		tv_title= (TextView) view.findViewById(R.id.title);
		mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#80000000")));
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(false);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The listener is optional; the popup closes after the tap either way.
				if(listener!=null)
				listener.onItemClick(adapter.getItem(position));
				dismiss();
			}
		});
	}

	public void show() {
		tv_title.setText(title);
		// Without a parent the title is still set, but nothing is displayed.
		if (parent != null) {
			mPopupWindow.showAtLocation(parent, Gravity.LEFT, 0, 0);
		}
	} 

	public void dismiss() {

		mPopupWindow.dismiss();

	}

	/**
	 * Opens the popup if it is hidden and closes it if it is showing.
	 */
	public void toggle() {
			if (!mPopupWindow.isShowing()) {
				show();
			} else {
				dismiss();
			}
	}

}
