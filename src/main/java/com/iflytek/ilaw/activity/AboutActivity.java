/*
 * Shows the about screen: the installed version name between two string resources, a back button,
 * and a "check update" entry. That entry asks the update library's manager to check the version
 * and passes mUpdateListener. The listener's result arrives off the UI thread, so it is moved onto
 * the UI thread through runOnUiThread before any Toast or dialog is shown.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.ilaw.R;
import com.iflytek.update.business.UpdateManager;
import com.iflytek.update.business.entity.UpdateInfo;
import com.iflytek.update.business.entity.UpdateType;
import com.iflytek.update.business.listener.UpdateListener;

/**
 * 关于我们：应用名称、版本号与检查更新
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Stays empty if the package lookup fails, so the label then shows the prefix and suffix
		// with nothing between them.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.version_tv)).setText(getString(R.string.about_product_version_pre)
				+ version + getString(R.string.about_product_version_suffix));

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 检查更新
		findViewById(R.id.textView1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateManager.getManager(getApplicationContext(), getString(R.string.app_id))
						.checkVersion(AboutActivity.this, 2, mUpdateListener);
			}
		});
	}

	// 检查结果在网络线程回调，回到界面线程处理
	private UpdateListener mUpdateListener = new UpdateListener() {

		@Override
		public void onResult(final int errorCode, final UpdateInfo info, long taskId, int type) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A nonzero errorCode or a missing info is reported as a network problem. Only
					// a valid info of type NoNeed gives the "no update needed" toast, and every
					// other update type opens the download prompt.
					if (errorCode != 0 || info == null) {
						Toast.makeText(AboutActivity.this, R.string.download_check_network, Toast.LENGTH_SHORT).show();
					} else if (info.getUpdateType() == UpdateType.NoNeed) {
						Toast.makeText(AboutActivity.this, R.string.about_not_need_update, Toast.LENGTH_SHORT).show();
					} else {
						UpdateManager.getManager(getApplicationContext(), getString(R.string.app_id))
								.showDownloadInfo(AboutActivity.this, info, 2);
					}
				}
			});
		}
	};
}
