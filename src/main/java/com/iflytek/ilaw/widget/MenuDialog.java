/*
 * Builds a popup menu at the top right with a chained API. addMenuItem appends to parallel id and
 * name lists, setParent sets the anchor view, and show builds the PopupMenu on its first call and
 * shows it 50dp below the top. A clicked row's position indexes the id list, and that id goes to
 * the listener.
 */
package com.iflytek.ilaw.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;

import com.iflytek.ilaw.ui.PopupMenu;
import com.iflytek.ilaw.utils.DensityUtl;
import com.iflytek.ilaw.utils.FontsUtl;

import java.util.ArrayList;
import java.util.List;

/**
 * 右上角弹出菜单，点击菜单项时回调该项的id
 */
public class MenuDialog {

	private Activity mActivity;
	private View mParent;
	private PopupMenu mPopupMenu;
	private OnMenuClickListener mListener;
	private List<Integer> mIds = new ArrayList<Integer>();
	private List<String> mNames = new ArrayList<String>();

	public interface OnMenuClickListener {
		public void OnMenuItemClick(int id);
	}

	public MenuDialog(Activity activity) {
		mActivity = activity;
	}

	public MenuDialog setParent(View parent) {
		mParent = parent;
		return this;
	}

	public MenuDialog addMenuItem(int id, String name) {
		mIds.add(id);
		mNames.add(name);
		return this;
	}

	public void setOnClickListener(OnMenuClickListener listener) {
		mListener = listener;
	}

	public void show() {
		// The menu is built only once, so items added after the first show never appear; call
		// addMenuItem and setParent before showing.
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(mActivity, DensityUtl.dip2px(mActivity, 150),
					LayoutParams.WRAP_CONTENT);
			mPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mListener != null)
						mListener.OnMenuItemClick(mIds.get(position));
				}
			});
			mPopupMenu.setMenuItems(mNames.toArray(new String[mNames.size()]), FontsUtl.font_yuehei);
		}
		// 标题栏下方靠右显示
		mPopupMenu.showAtLocation(mParent, Gravity.TOP | Gravity.RIGHT, 0,
				DensityUtl.dip2px(mActivity, 50));
	}
}
