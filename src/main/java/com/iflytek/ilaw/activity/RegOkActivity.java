/*
 * Shows the registration-success layout; tapping the ok button finishes the activity and returns
 * to the screen beneath it.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.iflytek.ilaw.R;

/**
 * 注册成功
 */
public class RegOkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_ok);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
