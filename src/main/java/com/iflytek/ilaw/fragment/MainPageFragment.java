/*
 * Fetches a random exam paper descriptor from the server, downloads its archive to external
 * storage, unzips it and opens the web exam page. A start click calls getRandomPaper; on success
 * it stores paper and calls perpare, which clears the unzip folder and runs doDownload on a new
 * thread. doDownload and unZipPaper report through paperHandler, whose completed case unzips and
 * opens WebActivity. The isProcessing flag blocks repeat clicks until a handler case or onFailed
 * clears it. onShow switches between the exam and finished layouts by the user's test count.
 */
package com.iflytek.ilaw.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.activity.MainActivity;
import com.iflytek.ilaw.activity.WebActivity;
import com.iflytek.ilaw.activity.constants.Constant;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.BaseResponse;
import com.iflytek.ilaw.model.PaperModel;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

public class MainPageFragment extends BaseFragment implements View.OnClickListener {
	public static MainPageFragment newInstance() {
		MainPageFragment fragment = new MainPageFragment();
		return fragment;
	}
	/**
	 * Set on the first start click and cleared in each paperHandler case and in onFailed, so a
	 * second tap while a paper is loading does nothing.
	 */
	private boolean isProcessing = false;
	/**
	 * Used both as the download target and as the name given to unZipPaper, so the saved file ends
	 * in .zip and takes the plain unzip branch.
	 */
	private static String PAPER_FILE_NAME = "paper.zip";

	/**
	 * Message codes for paperHandler; doDownload, copyAssetPaper and unZipPaper post them, and
	 * handleMessage acts on the completed code and the two error codes.
	 */
	private static final int PAPER_DOWNLOADING = 0;
	private static final int PAPER_DOWNLOAD_ERROR = 1;
	private static final int PAPER_DOWNLOAD_COMPLETED = 2;
	private static final int PAPER_UNZIP_ERROR = 3;
	
	private PaperModel paper;
	
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructs the fragment; the download thread posts here so Toasts and WebActivity.open
	 * happen on that thread instead.
	 */
	Handler paperHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case PAPER_DOWNLOAD_COMPLETED:
				// In debug builds the bundled test.rpk is copied into the download folder first; a
				// copy failure posts PAPER_UNZIP_ERROR, which also keeps the exam page from
				// opening.
				if (Constant.DEBUG) {
					copyAssetPaper();
				}
				// Unzipping runs on the handler's thread, before the exam page opens. When it posts
				// PAPER_UNZIP_ERROR the exam page is not opened; that message shows the failure.
				unZipPaper(PAPER_FILE_NAME);
				if (!hasMessages(PAPER_UNZIP_ERROR)) {
					WebActivity.open(getActivity(), "file:///android_asset/web/phone_exam.html", paper);
				}
				isProcessing = false;
				break;
			case PAPER_DOWNLOAD_ERROR:
				Toast.makeText(getActivity(), "下载试卷失败，请重试！", Toast.LENGTH_SHORT).show();
				isProcessing = false;
				break;
			case PAPER_UNZIP_ERROR:
				Toast.makeText(getActivity(), "下载试卷失败，请重试！", Toast.LENGTH_SHORT).show();
				isProcessing = false;
				break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_description, null);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.start).setOnClickListener(this);
		layout_exam = view.findViewById(R.id.layout_exam);
		layout_finish = view.findViewById(R.id.layout_finish);
	}
	
	private View layout_exam;
	private View layout_finish;
	@Override
	public void onShow() {
		super.onShow();
		// Three or more completed tests show only the finished layout; fewer show the exam layout
		// that holds the start button.
		if(App.getInstance().UserInfo.user.testCount>=3){
			layout_finish.setVisibility(View.VISIBLE);
			layout_exam.setVisibility(View.GONE);
		}else{
			layout_finish.setVisibility(View.GONE);
			layout_exam.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public int getPageNumber() {
		return MainActivity.SCREEN_MAINPAGE;
	}
	
	@Override
	public String getTitle() {
		return "教育质量监测实施互动系统";
	}

	@Override
	public boolean canBack() {
		return false;
	}
	
	@Override
	public boolean hasMenu() {
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.start:
			if (!isProcessing) {
				isProcessing = true;
				getRandomPaper();
			}
			break;
		}
	}
	/**
	 * Prepares the unzip folder under external storage, creating it (and with it the download
	 * folder doDownload writes into) when missing or emptying it otherwise, then downloads
	 * paper.host on a new thread so the network work stays off the calling thread.
	 */
	private void perpare() {
		String path = Environment.getExternalStorageDirectory()
				.getPath() + "/ilaw/download/unzip/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}else{
			delete(file, true);
		}
		Thread thread = new Thread(){
			@Override
			public void run() {
				doDownload(paper.host);
			}
		};
		thread.start();
	}
	/**
	 * Extracts the named archive from the download folder into its unzip subfolder. A name ending
	 * in rpk is first renamed to the same path with .zip, and that file is unzipped. Both
	 * exception types post PAPER_UNZIP_ERROR, which handleMessage checks right after this call
	 * returns.
	 */
	private void unZipPaper(String paperFileName){
		String path = Environment.getExternalStorageDirectory()
				.getPath() + "/ilaw/download/";
		File file = new File(path + paperFileName);
		if(file.exists()){
			try {
				if (file.getName().toLowerCase().endsWith("rpk")) {
					File zip = new File(file.getPath().replace(".rpk", ".zip"));
					file.renameTo(zip);
					ZipUtils.upZipFile(zip, path + "/unzip");
				}else {
					ZipUtils.upZipFile(file, path + "/unzip");
				}
			} catch (ZipException e) {
				e.printStackTrace();
				paperHandler.sendMessage(paperHandler.obtainMessage(PAPER_UNZIP_ERROR, e.getMessage()));
			} catch (IOException e) {
				e.printStackTrace();
				paperHandler.sendMessage(paperHandler.obtainMessage(PAPER_UNZIP_ERROR, e.getMessage()));
			}
		}
	}
	/**
	 * Removes a file, or a directory's contents depth-first. With isRoot true the top directory is
	 * kept after its children are removed, which lets perpare reuse the unzip folder; recursive
	 * calls pass false so each nested folder is deleted after its own contents.
	 */
	public static void delete(File f,boolean isRoot){
		// 如果是文件，删除
		if(f.isFile()){
			f.delete();
		}else if(f.isDirectory()){
			// 如果是文件夹则遍历出其下所有文件，递归删除其中的文件
			File[] childFiles = f.listFiles();
			// 如果该文件下没有文件则直接删除
			if(childFiles==null||childFiles.length==0){
				f.delete();
				return;
			}
			for(int i=0;i<childFiles.length;i++){
				delete(childFiles[i], false);
			}
			// 如果是根目录则不用删除
			if(!isRoot){
				f.delete();
			}
		}
	}
	/**
	 * Copies the bundled asset test.rpk to the download folder in 512-byte chunks, creating the
	 * folder first. An IOException posts PAPER_UNZIP_ERROR so the exam page is not opened.
	 */
	private void copyAssetPaper() {
		String path = Environment.getExternalStorageDirectory()
		.getPath() + "/ilaw/download/";
		
		try {
			File file = new File(path+"tesk.rpk");
			if(file.exists()){
				file.delete();
			}
			InputStream inputStream = getResources().getAssets().open("test.rpk");
			
			File destFile = new File(path);
			if (!destFile.exists()) {
				destFile.mkdirs();
			}
			FileOutputStream outputStream = new FileOutputStream(path+"test.rpk");
			byte[] buffer = new byte[512];
			int count = 0;
			// read returns -1 at end of stream, ending the loop; only count bytes of each chunk
			// are written, so a short final read adds no stale bytes.
			while ((count = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, count);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			
			System.out.println("success");
		} catch (IOException e1) {
			e1.printStackTrace();
			paperHandler.sendMessage(paperHandler.obtainMessage(PAPER_UNZIP_ERROR, e1.getMessage()));
		}
	}
	/**
	 * Runs on perpare's background thread, and again for each redirect it follows: saves the
	 * response body to the download folder as paper.zip, replacing any earlier file, and posts
	 * PAPER_DOWNLOAD_COMPLETED when the stream ends. Malformed URLs and I/O failures post
	 * PAPER_DOWNLOAD_ERROR with the exception message.
	 */
	private void doDownload(String url) {
		String path = Environment.getExternalStorageDirectory()
				.getPath() + "/ilaw/download/";
		try {
			URL paperUrl = new URL(url);
 
			HttpURLConnection conn = (HttpURLConnection) paperUrl.openConnection();
			// Redirects within the same protocol are followed automatically. A 302 that is still
			// returned (e.g. one that switches protocol) is followed to its Location.
			conn.setInstanceFollowRedirects(true);
			conn.connect();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
				InputStream is = conn.getInputStream();
				File dest = new File(path, PAPER_FILE_NAME);
				if (dest.exists()) {
					dest.delete();
				}
				FileOutputStream fos = new FileOutputStream(dest);
				byte[] buf = new byte[512];
				while (true) {
					int numread = is.read(buf);
					// Posted on every read, including the final one, before the end-of-stream
					// check.
					paperHandler.sendMessage(paperHandler.obtainMessage(PAPER_DOWNLOADING));
					// read gives -1 at end of stream; completion is posted first, then both
					// streams are closed.
					if (numread <= 0) {
						paperHandler.sendEmptyMessage(PAPER_DOWNLOAD_COMPLETED);
						fos.close();
						is.close();
						break;
					} else {
						fos.write(buf, 0, numread);
					}
				}
			} else {
				// Resolves Location against the connection's URL, so a relative value such as
				// /paper.zip keeps the current host, then downloads from there.
				doDownload(new URL(conn.getURL(), conn.getHeaderField("Location")).toString());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			paperHandler.sendMessage(paperHandler.obtainMessage(PAPER_DOWNLOAD_ERROR, e.getMessage()));
		} catch (IOException e) {
			e.printStackTrace();
			paperHandler.sendMessage(paperHandler.obtainMessage(PAPER_DOWNLOAD_ERROR, e.getMessage()));
		}
	}
	/**
	 * Response shape for findRandomQualityCode: the paper descriptor arrives in data, and its host
	 * field is the archive URL perpare downloads.
	 */
	class GetPaperResponse extends BaseResponse {
		public PaperModel data;
	}
	/**
	 * Asks the server for a random paper using App's session id; the callbacks finish the flow.
	 * onFailed shows the returned error text and clears isProcessing so start can be tapped again.
	 */
	private  void getRandomPaper(){
		SimpleRequest request = new SimpleRequest("server/quality/findRandomQualityCode", BaseClient.Method.GET);
		request.putParam("sessionId", App.getInstance().SessionId);
		request.request(new BaseClient.RequestHandler() {
			
			@Override
			public void onSuccess(String result) {
				GetPaperResponse resp = GetPaperResponse.fromJson(result,GetPaperResponse.class);
				// A null response or one without data starts no download and shows the failure.
				if(resp!=null && resp.data!=null){
					paper = resp.data;
					perpare();
				}else{
					paperHandler.sendEmptyMessage(PAPER_DOWNLOAD_ERROR);
				}
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailed(int errCode, String errMsg) {
				Toast.makeText(getActivity(), "错误："+errMsg, Toast.LENGTH_SHORT).show();
				isProcessing = false;
			}
		});
	}
}
