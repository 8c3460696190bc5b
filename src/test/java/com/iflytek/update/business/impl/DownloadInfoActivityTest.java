/*
 * Runs the update offer and the download failure and retry paths from start to end.
 * DownloadInfoActivity is started with title, content and url extras, and its ok button starts the
 * download through DownloadService. The test then checks notifications, broadcasts, the stored
 * task, the file and the install intent. View and layout ids are looked up by name through
 * ResouceController. The last test posts notifications directly through a new
 * NotificationController.
 */
package com.iflytek.update.business.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.iflytek.stub.StubServer;
import com.iflytek.update.UpdateTestBase;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.notification.NotificationController;
import com.iflytek.update.util.system.ResouceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoActivityTest extends UpdateTestBase {

	/** 作业14：确认后经 DownloadService 下载新版本，记录任务、发出进度与完成广播，并发出安装意图 */
	@Test
	public void confirmDownloadsThroughServiceAndInstalls() throws Exception {
		// Registers the event listener; the returned controller is not needed here.
		controller();
		Intent offer = new Intent(app, DownloadInfoActivity.class).putExtra("update_title", "发现新版本 1.1")
				.putExtra("update_content", "更新说明").putExtra("update_url", latestUrl());
		DownloadInfoActivity activity = Robolectric.buildActivity(DownloadInfoActivity.class, offer).setup().get();
		ResouceController res = ResouceController.getController(app);
		// The content extra is shown in the view named "detail".
		assertEquals("更新说明", ((TextView) activity.findViewById(res.getId("detail"))).getText().toString());

		// 服务器生成文件时持有自身的锁：测试持锁期间下载停在等待应答，可看到下载中的通知
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		synchronized (server) {
			activity.findViewById(res.getId("ok")).performClick();
			// The offer screen closes itself as soon as the download is confirmed.
			assertTrue(activity.isFinishing());
			waitService(() -> shadowOf(nm).size() == 1);
			assertEquals(res.getLayout("kit_download_notice_layout_down"),
					shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId());
			// Inflating the notification's RemoteViews shows that the title has a non-zero text
			// colour; a colour value of 0 is fully transparent and would hide the title.
			assertNotEquals(0, ((TextView) shadowOf(nm).getAllNotifications().get(0).contentView.apply(app, null)
					.findViewById(res.getId("title"))).getCurrentTextColor());
		}
		// Waits until both the finished broadcast has arrived and the install activity has been
		// started.
		waitService(() -> event("com.iflytek.download.finished", latestUrl()) != null
				&& shadowOf(app).peekNextStartedActivity() != null);
		// A running broadcast must have been sent on the way to completion.
		assertNotNull(event("com.iflytek.download.running", latestUrl()));

		DownloadInfo info = DownloadController.getController(app).queryDownloadTask(latestUrl());
		byte[] expected = serverFile();
		assertEquals(3, info.getStatus());
		// The stored total equals the length of the served file.
		assertEquals(expected.length, info.getTotleBytes());
		assertArrayEquals(expected, Files.readAllBytes(new File(info.getFilePath()).toPath()));

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + info.getFilePath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/** 服务器上没有该文件：错误广播，任务为失败状态；服务停下后只留“下载失败”通知 */
	@Test
	public void missingFileFailsWithErrorBroadcast() {
		DownloadController c = controller();
		String url = server.url() + "update/download/missing.apk";
		c.startDownloadApp("发现新版本", url);
		waitService(() -> event("com.iflytek.download.error", url) != null && shadowOf(service()).isStoppedBySelf());

		// The error broadcast carries its code in the "error_code" extra; 0 is only the fallback
		// used when the extra is absent.
		assertEquals(801701, event("com.iflytek.download.error", url).getIntExtra("error_code", 0));
		// Status 5 is the state a failed task holds.
		assertEquals(5, c.queryDownloadTask(url).getStatus());
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("请检查网络后重试", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
	}

	/** 服务器停着时下载失败，留下“下载失败”通知；服务器恢复后重试成功，该通知随之消失 */
	@Test
	public void successfulRetryClearsFailureNotice() {
		DownloadController c = controller();
		String url = latestUrl();
		// With the server stopped, the connection fails, which produces the network-error notice.
		server.stop();
		c.startDownloadApp("发现新版本", url);
		waitService(() -> event("com.iflytek.download.error", url) != null && shadowOf(service()).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		assertEquals("请检查网络后重试", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());

		// A fresh server replaces the field, and the resume uses the url already stored with the
		// task.
		server = StubServer.start();
		c.resumeDownloadTask(url);
		waitService(() -> event("com.iflytek.download.finished", url) != null && shadowOf(app).peekNextStartedActivity() != null);
		// No notification is left, so the successful download removed the failure notice.
		assertEquals(0, shadowOf(nm).size());
	}

	/** 两个类名用同一编号发通知，第二个得到另一个编号；取消它时去掉的正是它 */
	@Test
	public void cancelReachesTheIdTheNoticeWasPostedWith() {
		NotificationController nc = NotificationController.newInstance(app);
		nc.postNotification("A", 7, new android.app.Notification());
		// B posts with the same id that A already uses.
		nc.postNotification("B", 7, new android.app.Notification());
		// Cancelling with B and 7 must reach the id that B's notice was actually posted with, not
		// A's.
		nc.cancelNotification("B", 7);
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		// The one notice left under 7 is A's.
		assertNotNull(shadowOf(nm).getNotification(7));
	}
}
