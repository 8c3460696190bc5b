/*
 * Creates a dialog without a title that shows the given layout.
 */
package com.iflytek.ilaw.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * 显示指定布局的对话框，布局中的控件可在show()之前通过findViewById取得
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int layout) {
		super(context);
		// Window features must be requested before setContentView adds content, or the request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
	}
}
