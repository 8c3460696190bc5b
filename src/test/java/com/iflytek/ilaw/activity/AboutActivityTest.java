/*
 * Checks the about screen's update button against the StubServer. With a newer build on the
 * server, clicking starts DownloadInfoActivity with title, notes and URL extras; with the latest
 * code set to 1, the click only shows the up-to-date toast. A second test checks that a
 * ProtocolParams date value is formatted as the given time and that AppConfig falls back to
 * UNKNOWN when the CHANNEL_ID meta-data is missing.
 */
package com.iflytek.ilaw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.TextView;

import com.iflytek.ilaw.R;
import com.iflytek.update.UpdateTestBase;
import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.impl.DownloadInfoActivity;
import com.iflytek.update.business.impl.ProtocolParams;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends UpdateTestBase {

	/** 作业13：服务器有新版本时打开更新提示，版本相同时提示无需更新 */
	@Test
	public void updateButtonOffersNewBuildOrSaysUpToDate() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("版本号：V1.0（正式版）", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());

		about.findViewById(R.id.textView1).performClick();
		// The check runs asynchronously, so the test waits until an activity start is queued
		// before reading it.
		waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
		Intent offer = shadowOf(about).getNextStartedActivity();
		assertEquals(DownloadInfoActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals("发现新版本 1.1", offer.getStringExtra("update_title"));
		assertTrue(offer.getStringExtra("update_content").contains("新增考试成绩查询"));
		assertEquals(latestUrl(), offer.getStringExtra("update_url"));

		// With the server's latest version code set to 1, the same click must give the up-to-date
		// toast and start no activity.
		server.setLatestVersionCode(1);
		about.findViewById(R.id.textView1).performClick();
		waitFor(() -> "已是最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(about).getNextStartedActivity());
	}

	/** 检查请求的参数：日期参数取给定的日期；清单缺渠道号时仍报读到的版本与产品名 */
	@Test
	public void requestValuesKeepWhatWasGiven() {
		ProtocolParams params = new ProtocolParams();
		params.addDateParam("date", new java.util.GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime());
		assertEquals("2020-01-02 03:04:05", params.getParams().get(0).Value);

		// CHANNEL_ID is removed from the live package info before AppConfig is built, so only the
		// channel falls back while version and product name still come from the package.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("CHANNEL_ID");
		AppConfig config = new AppConfig(app);
		assertEquals("1.0", config.getVersion());
		assertEquals("ilaw", config.mProductName);
		assertEquals("UNKNOWN", config.mChannelId);
	}
}
