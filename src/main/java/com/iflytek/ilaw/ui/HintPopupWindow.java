/*
 * Wraps a PopupWindow whose content is inflated from popup_window_content, with width and height
 * wrapping that content. The constructor keeps the hint TextView so setHint can change the text at
 * any time. Showing and dismissing use the inherited PopupWindow methods.
 */
package com.iflytek.ilaw.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.ilaw.R;

/**
 * 录音按钮上方的提示气泡
 */
public class HintPopupWindow extends PopupWindow {

	private TextView mHintText;

	public HintPopupWindow(Context context) {
		super(context);
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_window_content, null);
		mHintText = (TextView) contentView.findViewById(R.id.txt_popup_hint);
		setContentView(contentView);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
	}

	public void setHint(String hint) {
		mHintText.setText(hint);
	}
}
