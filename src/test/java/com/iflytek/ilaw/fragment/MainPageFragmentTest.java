/*
 * Tests the exam flow from the home page. Pressing start fetches a random paper, downloads and
 * unzips it to external storage, and opens WebActivity for a result. The page reaches the app
 * through a JavaScript bridge named exam, and submitting returns to MainActivity with the
 * completion screen and score, also saved on the server. Other tests cover an unwritable download
 * directory, empty or bad replies, a corrupt zip, a redirect, and a user whose attempts are used
 * up. All of them start from MainActivityTest.openMain.
 */
package com.iflytek.ilaw.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.activity.CheckExamResult;
import com.iflytek.ilaw.activity.MainActivity;
import com.iflytek.ilaw.activity.MainActivityTest;
import com.iflytek.ilaw.activity.WebActivity;
import com.iflytek.ilaw.model.ExamResult;
import com.iflytek.ilaw.model.PaperModel;

/** 作业7：开始考试 -> 取试卷 -> 下载解压 -> 考试页 -> 交卷 -> 完成页 */
@RunWith(RobolectricTestRunner.class)
public class MainPageFragmentTest extends AppTestBase {

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 点开始，等考试页被打开 */
	private static ShadowActivity.IntentForResult start(MainActivity a) {
		// The shadow is captured once so the wait and the final pop use the same one.
		final ShadowActivity shadow = shadowOf(a);
		a.findViewById(R.id.start).performClick();
		// The wait only peeks, and the return pops, leaving the queue clean for later checks.
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		return shadow.getNextStartedActivityForResult();
	}

	@Test
	public void examIsDownloadedTakenAndScored() throws Exception {
		ActivityController<MainActivity> main = MainActivityTest.openMain("student01", "123456");
		MainActivity a = main.get();
		ShadowActivity.IntentForResult started = start(a);
		assertEquals(WebActivity.WEBACTIVITY_RESULT, started.requestCode);
		assertEquals(WebActivity.class.getName(), started.intent.getComponent().getClassName());
		// The extracted paper.json shows download and unzip finished before the exam page opened.
		File questions = new File(Environment.getExternalStorageDirectory(), "ilaw/download/unzip/paper.json");
		assertTrue(questions.exists());

		// Main is paused and stopped as if covered by the exam page before that page is built.
		main.pause().stop();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		assertEquals("file:///android_asset/web/phone_exam.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The bridge registered as "exam" is called directly, standing in for the page's
		// JavaScript.
		WebActivity.ExamBridge bridge = (WebActivity.ExamBridge) shadowOf(webView).getJavascriptInterface("exam");
		PaperModel paper = new Gson().fromJson(bridge.getPaper(), PaperModel.class);
		assertTrue(paper.longTime > 0);
		// The answer key is comma-separated letters A to D, for example "A,C,B".
		assertTrue(paper.ans.matches("[A-D](,[A-D])*"));
		// The questions text must carry the same paper code, showing both come from one download.
		assertTrue(bridge.getQuestions().contains("\"code\":\"" + paper.code + "\""));

		// A score of 60 is submitted, and the same 60 shows up below in the completion text and
		// the server's result list.
		bridge.submit(60);
		waitFor(() -> web.isFinishing());
		Intent back = shadowOf(web).getNextStartedActivity();
		assertEquals(MainActivity.SCREEN_COMPLETE, back.getIntExtra("screen", -1));
		// Delivering the returned intent and restarting lets the "screen" extra pick the
		// completion layout.
		main.newIntent(back).restart().resume();
		waitFor(() -> a.findViewById(R.id.score_textView) != null);
		// 种子数据里已考过一次：这是第二次，还剩一次
		assertEquals("1", text(a, R.id.count));
		assertEquals("恭喜您完成第二次考试", text(a, R.id.complete));
		assertEquals("本次考试成绩为：60分", text(a, R.id.score_textView));

		// 成绩已记入服务器
		CheckExamResult results = Robolectric.buildActivity(CheckExamResult.class).setup().get();
		// The list turns visible once results load, and item 1 is the second attempt, the one just
		// taken.
		waitFor(() -> results.findViewById(R.id.exam_result_listview).getVisibility() == View.VISIBLE);
		ExamResult second = (ExamResult) ((android.widget.ListView) results.findViewById(R.id.exam_result_listview))
				.getAdapter().getItem(1);
		assertEquals(60, second.testScore);
	}

	@Test
	public void failedDownloadToastsAndStartWorksAgain() throws Exception {
		MainActivity a = MainActivityTest.openMain("student01", "123456").get();
		// 下载目录被同名文件占住：试卷写不进去
		File dir = new File(Environment.getExternalStorageDirectory(), "ilaw/download");
		// Any earlier download tree is removed first, then a plain file is made where the
		// directory should be, so writing the paper fails.
		MainPageFragment.delete(dir, false);
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile());
		a.findViewById(R.id.start).performClick();
		waitFor(() -> "下载试卷失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		// With the blocking file gone, start must open the exam page again, so a failure leaves no
		// stuck state.
		assertTrue(dir.delete());
		assertEquals(WebActivity.class.getName(), start(a).intent.getComponent().getClassName());
	}

	/** 取试卷接口改回 reply，点开始，等出现提示 toast */
	private void toastAfterStart(MainActivity a, String reply, String toast) {
		// Overrides the random-paper endpoint with a fixed status and body.
		server.cannedReply("quality/findRandomQualityCode", 200, reply);
		// Clearing earlier toasts stops an old matching toast from ending the wait.
		ShadowToast.reset();
		a.findViewById(R.id.start).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void badRepliesAndPapersToastAndOpenNoExam() throws Exception {
		MainActivity a = MainActivityTest.openMain("student01", "123456").get();
		String failed = "下载试卷失败，请重试！";
		// 空回复、没有 status 的回复都按失败提示
		toastAfterStart(a, "", "错误：未知错误");
		toastAfterStart(a, "{\"message\":\"维护中\"}", "错误：维护中");
		// 成功但没有试卷
		toastAfterStart(a, "{\"status\":\"SUCCESS\"}", failed);
		// 试卷包损坏：不打开考试页
		String paper = "{\"status\":\"SUCCESS\",\"data\":{\"code\":\"x\",\"host\":\"" + server.url() + "server/";
		server.cannedReply("bad.zip", 200, "not a zip");
		toastAfterStart(a, paper + "bad.zip\"}}", failed);
		assertNull(shadowOf(a).peekNextStartedActivityForResult());
		// 换协议的 302 跟到 Location（这里连不上），不再反复请求原地址
		server.cannedReply("moved", 302, "https://127.0.0.1:1/x.zip");
		// The 302 Location points at an https port that refuses the connection, so the download
		// ends in the generic failure toast.
		toastAfterStart(a, paper + "moved\"}}", failed);
	}

	@Test
	public void threeAttemptsShowTheFinishedLayout() {
		// For student02 the finished layout shows instead of the exam layout.
		MainActivity a = MainActivityTest.openMain("student02", "654321").get();
		waitFor(() -> a.findViewById(R.id.layout_finish).isShown());
		assertFalse(a.findViewById(R.id.layout_exam).isShown());
	}
}
