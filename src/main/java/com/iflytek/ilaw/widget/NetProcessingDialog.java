/*
 * Shows a full-screen modal popup with a tip text over a parent view while work is in progress. It
 * keeps a reference count so that nested show/dismiss pairs share one popup. Each show on a
 * laid-out parent raises the count and opens the popup only if it is not already showing. Each
 * dismiss lowers the count and closes the popup once it reaches zero. setParent must be called
 * before show, or nothing appears.
 */
package com.iflytek.ilaw.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.iflytek.ilaw.R;

import java.io.IOException;

public class NetProcessingDialog implements View.OnClickListener {
	private String tiptext = "请稍候...";
	private Context context;
	/**
	 * Number of counted show calls not yet matched by dismiss; dismiss and the dismiss listener
	 * keep it at zero or above.
	 */
	private int count=0;
	private View parent;
	private PopupWindow mPopupWindow;

	private TextView textView;

	public NetProcessingDialog(Context context) {
		this.context = context;
		try {
			init();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void setParent(View parent) {
		this.parent=parent;
	}
	/**
	 * Only the no-argument show uses this text, and only from its next call.
	 */
	public void setText(String text) {
		tiptext=text;
	}

	/**
	 * 弹出框初始化
	 * 
	 * @throws IOException
	 * @throws JsonSyntaxException
	 */
	private void init() throws JsonSyntaxException, IOException {
		View view = LayoutInflater.from(context).inflate(
				R.layout.net_processing_layout, null);

		textView=(TextView) view.findViewById(R.id.text);
		
		// A focusable, MATCH_PARENT popup covers the window and takes key events, so the back key
		// can close it.
		mPopupWindow = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80b7bbc2")));
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(false);
		// 按返回键关闭时计数清零，之后的show/dismiss重新配对
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				count=0;
			}
		});
	}

	public void show() {
		textView.setText(tiptext);
		
		// A parent with zero width or height has not been laid out yet, so the show is skipped and
		// the count is not raised; a later dismiss then just clamps the count at zero.
		if (parent != null && parent.getWidth()>0&& parent.getHeight()>0) {
			count++;
			// Nested callers only bump the count here: for example, two shows give count 2, and
			// the popup stays up until the second dismiss.
			if(mPopupWindow.isShowing())return;
			mPopupWindow.showAtLocation(parent, Gravity.LEFT, 0, 0);
		}
		
	}
	public void show(String text) {
		textView.setText(text);
		
		if (parent != null && parent.getWidth()>0&& parent.getHeight()>0) {
			count++;
			if(mPopupWindow.isShowing())return;
			mPopupWindow.showAtLocation(parent, Gravity.LEFT, 0, 0);
		}
	}


	public void dismiss() {
		try {
			count--;
			// Clamping here keeps an extra dismiss from driving the count negative, so the next
			// show opens the popup again.
			if(count<=0){
				count=0;
				mPopupWindow.dismiss();		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
	}
	

}
