/*
 * Popup list menu: the constructor sizes the window and inflates a ListView, and setMenuItems
 * fills it with strings in one typeface. A click on an item is forwarded to the caller, then the
 * popup closes. Until setMenuItems is called the list has no adapter, so it shows no rows.
 */
package com.iflytek.ilaw.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.ilaw.R;

public class PopupMenu extends PopupWindow {

	private Context mContext;
	private ListView mMenuList;
	private String[] mItems;
	private Typeface mTypeface;

	public PopupMenu(Context context, int width, int height) {
		super(context);
		setWidth(width);
		setHeight(height);
		// Gives the window a background; together with setOutsideTouchable and setFocusable, this
		// lets touches outside the popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setFocusable(true);

		mContext = context;
		// Inflated with a null parent, so the popup's size comes from the width and height given
		// to the constructor.
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.popupmenu_layout, null);
		mMenuList = (ListView) contentView.findViewById(R.id.lstv_menu);
		setContentView(contentView);
	}

	/**
	 * Sets a new adapter on each call, so a new array replaces the old rows in full. items must
	 * not be null, since getCount reads its length.
	 */
	public void setMenuItems(String[] items, Typeface typeface) {
		mItems = items;
		mTypeface = typeface;
		mMenuList.setAdapter(new MenuListAdapter());
	}

	/**
	 * Wraps the listener so that dismiss runs after it returns. If the listener throws, the popup
	 * stays open.
	 */
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listener.onItemClick(parent, view, position, id);
				dismiss();
			}
		});
	}

	class MenuListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0 for every row, so the click position,
			// used as an index into mItems, is the only way to find the chosen item.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused. Text and typeface are set on every call, so a reused row
			// never keeps an earlier item's label.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.popupmenu_item_view, null);
			}
			TextView view = (TextView) convertView
					.findViewById(R.id.txt_item);
			view.setText(mItems[position]);
			view.setTypeface(mTypeface);
			return convertView;
		}

	}

}
