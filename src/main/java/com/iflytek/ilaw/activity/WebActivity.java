/*
 * Runs an exam inside a WebView. open() serialises the paper to JSON in the intent and starts this
 * activity for a result, and onCreate parses the paper back, enables JavaScript, exposes an
 * ExamBridge as "exam" and loads the url. The page reads the paper and the unzipped question file
 * through the bridge and calls submit with a score. submit moves to the UI thread, and saveResult
 * sends the score to the server. On success it copies the returned test count and score into the
 * logged-in user and opens MainActivity's completion screen.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.BaseResponse;
import com.iflytek.ilaw.model.PaperModel;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 考试页：在WebView中打开试卷页面，页面通过JS接口exam取得试卷、提交成绩
 */
public class WebActivity extends Activity {
	/**
	 * Request code that open() passes to startActivityForResult.
	 */
	public static final int WEBACTIVITY_RESULT = 100;

	private PaperModel paper;

	public static void open(Activity activity, String url, PaperModel paper) {
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("paper", new Gson().toJson(paper));
		activity.startActivityForResult(intent, WEBACTIVITY_RESULT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// Must be parsed before the page loads, because getPaper returns this field and saveResult
		// reads its code.
		paper = new Gson().fromJson(getIntent().getStringExtra("paper"), PaperModel.class);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ExamBridge(), "exam");
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * 页面可调用的方法（在JS线程执行）
	 */
	public class ExamBridge {
		// 试卷信息：code、longTime（分钟）、ans（逗号分隔的答案）
		@JavascriptInterface
		public String getPaper() {
			return new Gson().toJson(paper);
		}

		// 解压出的试题文件paper.json
		@JavascriptInterface
		public String getQuestions() throws IOException {
			// Collects every byte before decoding as UTF-8, so a multi-byte character split across
			// two 4096-byte reads is still decoded correctly.
			InputStream in = new FileInputStream(Environment.getExternalStorageDirectory()
					.getPath() + "/ilaw/download/unzip/paper.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		}

		@JavascriptInterface
		public void submit(final int score) {
			// Bridge methods run on the JavaScript thread, so the request and the later activity
			// switch are started from the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					saveResult(score);
				}
			});
		}
	}

	class SaveResultResponse extends BaseResponse {
		public Result data;

		class Result {
			public int testCount;
			public int score;
		}
	}

	private void saveResult(int score) {
		SimpleRequest req = new SimpleRequest("server/quality/saveQualityResult", BaseClient.Method.GET);
		req.putParam("sessionId", App.getInstance().SessionId);
		req.putParam("testpageId", paper.code);
		req.putParam("testScore", score);
		req.putParam("testType", 1);
		req.request(new BaseClient.RequestHandler() {
			@Override
			public void onSuccess(String data) {
				SaveResultResponse resp = SaveResultResponse.fromJson(data, SaveResultResponse.class);
				// Overwrites the static user's figures with the server's values, so later reads of
				// App.UserInfo, as in the user centre, see the new count and score.
				App.UserInfo.user.testCount = resp.data.testCount;
				App.UserInfo.user.score = resp.data.score;
				Intent intent = new Intent(WebActivity.this, MainActivity.class);
				intent.putExtra("screen", MainActivity.SCREEN_COMPLETE);
				startActivity(intent);
				finish();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailed(int statusCode, String err) {
				Toast.makeText(WebActivity.this, "提交成绩失败：" + err, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
