/*
 * Displays the user agreement layout; the back button finishes the activity and returns to the
 * screen that started it.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.iflytek.ilaw.R;

/**
 * 用户协议
 */
public class AgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
