/*
 * Drives DownloadController against the test server and checks stored task rows, broadcasts and
 * files for pause, resume, restart, removal, visibility, the task limit and large sizes. Holding
 * the server's lock keeps a download blocked while the test pauses it or inspects its state;
 * releasing the lock lets it finish. The interrupted helper turns a finished task into a paused,
 * half-written one with a marked prefix, so resume paths can be checked against known bytes.
 * Status numbers are compared as the library stores them: 4 after a pause and 3 after finishing.
 */
package com.iflytek.update.business.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import android.app.NotificationManager;
import android.content.Context;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.iflytek.update.UpdateTestBase;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.download.DownloadTaskDatabase;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest extends UpdateTestBase {

	/** 作业15：暂停后任务为暂停状态，恢复后下载完成 */
	@Test
	public void pauseThenResumeCompletesTheDownload() throws Exception {
		DownloadController c = controller();
		String url = latestUrl();
		// 服务器生成文件时持有自身的锁：持锁期间下载停在等待应答
		synchronized (server) {
			c.startDownloadApp("新版本", url);
			// Waiting until the task row exists means the pause reaches a task that is already
			// recorded.
			waitService(() -> c.queryDownloadTask(url) != null);
			c.pauseDownloadTask(url);
			waitService(() -> event("com.iflytek.download.stopped", url) != null);
		}
		// Status 4 is the state the task holds after the pause.
		assertEquals(4, c.queryDownloadTask(url).getStatus());

		c.resumeDownloadTask(url);
		waitService(() -> event("com.iflytek.download.finished", url) != null);
		DownloadInfo info = c.queryDownloadTask(url);
		// Status 3 is the finished state, as in the other download tests.
		assertEquals(3, info.getStatus());
		assertArrayEquals(serverFile(), Files.readAllBytes(new File(info.getFilePath()).toPath()));
	}

	/** 下载完成（没有任务时先下载）后把任务改回暂停、文件截成前半段（填上记号），模拟中断的下载 */
	private File interrupted(DownloadController c, String url) throws Exception {
		// The helper only downloads when no row exists, so a second call reuses the finished task.
		if (c.queryDownloadTask(url) == null) {
			c.startDownloadApp("新版本", url);
			waitService(() -> event("com.iflytek.download.finished", url) != null);
		}
		// Clearing events is required; otherwise the earlier finished broadcast would satisfy the
		// next wait at once.
		events.clear();
		DownloadTaskDatabase db = DownloadManager.getInstance().getDownloadTaskDatabase();
		DownloadInfo info = db.queryByUrl(url);
		// The prefix is filled with 'x' so kept bytes can be told apart from server data; for a
		// 1000-byte file, the first 500 bytes become 'x'.
		byte[] half = new byte[(int) info.getTotleBytes() / 2];
		Arrays.fill(half, (byte) 'x');
		File file = new File(info.getFilePath());
		Files.write(file.toPath(), half);
		// The row is set to paused with half the bytes done, which matches the truncated file.
		info.setStatus(4);
		info.setCurrentBytes(half.length);
		db.update(info);
		return file;
	}

	/** ETag 未变时用 Range 续传已有的前半段，变了则从头下载 */
	@Test
	public void resumeKeepsPartialFileOnlyWhileETagMatches() throws Exception {
		DownloadController c = controller();
		String url = latestUrl();
		File file = interrupted(c, url);
		byte[] full = serverFile();
		int half = full.length / 2;

		c.resumeDownloadTask(url);
		waitService(() -> event("com.iflytek.download.finished", url) != null);
		byte[] resumed = Files.readAllBytes(file.toPath());
		assertEquals(full.length, resumed.length);
		// The byte just before the midpoint is still 'x', so the prefix was kept and only the
		// second half was fetched.
		assertEquals('x', resumed[half - 1]);
		assertArrayEquals(Arrays.copyOfRange(full, half, full.length), Arrays.copyOfRange(resumed, half, full.length));

		file = interrupted(c, url);
		// A new version code changes the served file, so the stored ETag no longer matches and the
		// resume starts over; serverFile is read again below, after this change, to get the new
		// content.
		server.setLatestVersionCode(3);
		c.resumeDownloadTask(url);
		waitService(() -> event("com.iflytek.download.finished", url) != null);
		assertArrayEquals(serverFile(), Files.readAllBytes(file.toPath()));
	}

	/** 重新下载从零开始；删除任务去掉记录和未完成的文件 */
	@Test
	public void restartStartsOverAndRemoveDeletesRowAndFile() throws Exception {
		DownloadController c = controller();
		String url = latestUrl();
		File file = interrupted(c, url);
		c.restartDownloadTask(url);
		waitService(() -> event("com.iflytek.download.finished", url) != null);
		// The whole file equals the served one, so none of the 'x' prefix remains.
		assertArrayEquals(serverFile(), Files.readAllBytes(file.toPath()));

		file = interrupted(c, url);
		c.removeDownloadTask(url);
		waitService(() -> event("com.iflytek.download.removed", url) != null);
		assertNull(c.queryDownloadTask(url));
		// Removing the task deletes the unfinished file as well as the row.
		assertFalse(file.exists());
	}

	/** 隐藏任务去掉它的通知并记下不可见；查看标志写入记录 */
	@Test
	public void visibilityAndViewFlagReachTheStoredTask() {
		DownloadController c = controller();
		String url = latestUrl();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Inside the lock the download cannot finish, so the notification seen belongs to the
		// running task.
		synchronized (server) {
			c.startDownloadApp("新版本", url);
			waitService(() -> !shadowOf(nm).getAllNotifications().isEmpty());
			c.changeDownloadTaskVisibility(url, false);
			c.changeDownloadTaskViewFlag(url, true);
			// The view-flag change was sent after the visibility change, so once the flag appears
			// in the row the test also checks visibility.
			waitService(() -> c.queryDownloadTask(url).isView());
			assertFalse(c.queryDownloadTask(url).isVisibility());
			assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		}
	}

	/** 两个任务下载中：全部暂停后都停下；恢复完成后全部删除去掉记录与文件，任务数为 0 */
	@Test
	public void pauseAllAndRemoveAllReachEveryTask() {
		DownloadController c = controller();
		String first = latestUrl();
		// The query string makes a separate url, and so a separate task, for the same file.
		String second = latestUrl() + "?copy=2";
		synchronized (server) {
			c.startDownloadApp("新版本", first);
			c.startDownloadApp("新版本副本", second);
			// Both tasks must have reported pending before pausing all, so the pause reaches two
			// started tasks.
			waitService(() -> event("com.iflytek.download.pendding", second) != null
					&& event("com.iflytek.download.pendding", first) != null);
			c.pauseAllDownloadTask();
			waitService(() -> c.queryDownloadTask(first).getStatus() == 4 && c.queryDownloadTask(second).getStatus() == 4);
		}
		c.resumeDownloadTask(first);
		c.resumeDownloadTask(second);
		waitService(() -> event("com.iflytek.download.finished", first) != null
				&& event("com.iflytek.download.finished", second) != null);
		File file = new File(c.queryDownloadTask(second).getFilePath());
		assertTrue(file.exists());

		c.removeAllDownloadTask();
		// The all-removed broadcast is matched by action only, because event needs a url.
		waitService(() -> events.stream().anyMatch(i -> "com.iflytek.download.allremoved".equals(i.getAction())));
		assertEquals(0, c.getAllDownloadTaskNumber());
		// The finished file of the second task is deleted too, not only its row.
		assertFalse(file.exists());
	}

	/** 最大任务数为 1 时，第二个任务等待，第一个结束后才开始 */
	@Test
	public void maxTaskNumberHoldsExtraTaskWaiting() {
		DownloadController c = controller();
		// With at most one task at a time, the second start has to wait.
		c.setMaxDownloadTaskNumber(1);
		String first = latestUrl();
		String second = latestUrl() + "?copy=2";
		synchronized (server) {
			c.startDownloadApp("新版本", first);
			c.startDownloadApp("新版本副本", second);
			waitService(() -> event("com.iflytek.download.waiting", second) != null);
			// While the lock is held, the first task stays at status 1 and the second at status 0,
			// the state reported with the waiting broadcast.
			assertEquals(0, c.queryDownloadTask(second).getStatus());
			assertEquals(1, c.queryDownloadTask(first).getStatus());
		}
		waitService(() -> event("com.iflytek.download.finished", second) != null);
		assertNotNull(event("com.iflytek.download.finished", first));
		// The first task's finished broadcast comes before the second task's pending one, so the
		// second started only after the first ended.
		assertTrue(events.indexOf(event("com.iflytek.download.finished", first))
				< events.indexOf(event("com.iflytek.download.pendding", second)));
	}

	/** 2 GB 以上的大小从记录中原样读回 */
	@Test
	public void sizesOver2GbReadBackWhole() {
		DownloadController c = controller();
		DownloadInfo info = new DownloadInfo();
		info.setUrl(latestUrl());
		// 3L << 30 is 3221225472 and (2L << 30) + 5 is 2147483653, both above Integer.MAX_VALUE
		// (2147483647), so any 32-bit step in storing or reading would change them.
		info.setTotleBytes(3L << 30);
		info.setCurrentBytes((2L << 30) + 5);
		// The row is inserted straight into the task database without any download, so only the
		// storage round trip is tested.
		DownloadManager.getInstance().getDownloadTaskDatabase().insert(info);
		assertEquals(3L << 30, c.queryDownloadTask(latestUrl()).getTotleBytes());
		assertEquals((2L << 30) + 5, c.queryDownloadTask(latestUrl()).getCurrentBytes());
	}

	/** 可见的普通文件下载完成后发出“开始安装”通知，服务停下后仍在 */
	@Test
	public void finishedFileOfOtherTypeShowsStartInstallNotice() {
		DownloadController c = controller();
		// The file is saved in the app's files directory.
		DownloadManager.getInstance().add("资料", latestUrl(), null, app.getFilesDir().getPath(), true, false, 0, true, false, false);
		// Waiting until the service has stopped itself means any notices that go away with the
		// service are already gone.
		waitService(() -> event("com.iflytek.download.finished", latestUrl()) != null && shadowOf(service()).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notice remains, and it is posted under START_INSTALL_ID.
		assertEquals(1, shadowOf(nm).size());
		assertNotNull(shadowOf(nm).getNotification((int) com.iflytek.update.notification.DownloadNotification.START_INSTALL_ID));
	}
}
