/*
 * Shows an update prompt from the intent extras update_title, update_content and update_url,
 * resolving its layout and view ids by name through ResouceController. A tap on either button
 * finishes the activity; ok first asks DownloadController to download the url under the title.
 */
package com.iflytek.update.business.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.iflytek.update.util.system.ResouceController;

/**
 * 新版本提示：确认后下载安装包，取消则关闭
 */
public class DownloadInfoActivity extends Activity implements View.OnClickListener {

	private String mTitle;
	private String mUrl;

	/**
	 * Kept in a field because the id is resolved at runtime, so it cannot be a switch constant in
	 * onClick.
	 */
	private int mOkId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResouceController res = ResouceController.getController(this);
		setContentView(res.getLayout("kit_updateinfo"));

		Intent intent = getIntent();
		mTitle = intent.getStringExtra("update_title");
		mUrl = intent.getStringExtra("update_url");

		((TextView) findViewById(res.getId("title"))).setText(mTitle);
		((TextView) findViewById(res.getId("detail"))).setText(intent
				.getStringExtra("update_content"));

		mOkId = res.getId("ok");
		findViewById(mOkId).setOnClickListener(this);
		findViewById(res.getId("cancel")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mOkId) {
			DownloadController.getController(this).startDownloadApp(mTitle, mUrl);
		}
		finish();
	}
}
