/*
 * Downloads a URL to a file on a new thread for each call and reports onStart, onProgress,
 * onFinish or onError from that thread. start resumes a partial file with a Range request when the
 * old file is non-empty, overwriting was not asked for and an ETag is known; post always starts
 * from the beginning. cancel sets a flag under the write lock and disconnects the current
 * connection, and every callback checks that flag before it fires.
 */
package com.iflytek.update.http.impl;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.update.download.DownloadErrorCode;
import com.iflytek.update.http.interfaces.HttpDownload;
import com.iflytek.update.http.listener.OnHttpDownloadListener;
import com.iflytek.update.util.log.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 断点续传下载：在独立线程中用HttpURLConnection下载到文件，结果通过监听器回调（回调在该线程中）。
 * 已有部分文件且ETag仍一致时用Range请求续传，否则从头下载。
 */
public class HttpDownloadImpl implements HttpDownload {
	private static final String TAG = "HttpDownloadImpl";

	private static final int TIMEOUT = 20000;

	private final long mId;
	private final int mType;
	private OnHttpDownloadListener mListener;
	private volatile boolean mCanceled = false;
	/**
	 * Written by open() on the download thread and read by cancel() on the caller's thread, hence
	 * volatile.
	 */
	private volatile HttpURLConnection mConnection;
	/** 写文件与取消互斥：cancel返回后本任务不再写入文件 */
	private final Object mWriteLock = new Object();

	public HttpDownloadImpl(int type, Context context) {
		this(System.currentTimeMillis(), type, context);
	}

	public HttpDownloadImpl(long id, int type, Context context) {
		mId = id;
		mType = type;
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void cancel() {
		// Taking the lock waits for a write in progress, so once cancel returns the loop sees the
		// flag before its next write.
		synchronized (mWriteLock) {
			mCanceled = true;
		}
		HttpURLConnection conn = mConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * @param fileName
	 *            上次下载的文件全路径，没有时为null
	 * @param filePath
	 *            存放目录
	 * @param isDeleteOld
	 *            同名文件已存在时是否覆盖（否则另起文件名）
	 * @param eTag
	 *            上次下载时服务器返回的ETag
	 */
	@Override
	public void start(final String url, final String fileName,
			final String filePath, final boolean isDeleteOld, final String eTag) {
		new Thread("HttpDownload-" + mId) {
			@Override
			public void run() {
				download(url, null, fileName, filePath, isDeleteOld, eTag);
			}
		}.start();
	}

	/** fileName为存放目录或文件全路径，post请求不续传 */
	@Override
	public void post(final String url, final byte[] postData,
			final String fileName, final boolean isDeleteOld) {
		new Thread("HttpDownload-" + mId) {
			@Override
			public void run() {
				download(url, postData, null, fileName, isDeleteOld, null);
			}
		}.start();
	}

	@Override
	public void setOnHttpDownloadListener(OnHttpDownloadListener listener) {
		mListener = listener;
	}

	private void download(String url, byte[] postData, String oldFile,
			String target, boolean isDeleteOld, String eTag) {
		// A given old path stays the destination even without a resume; it is then rewritten from
		// byte 0.
		File dest = TextUtils.isEmpty(oldFile) ? null : new File(oldFile);
		long offset = 0;
		// For example, a 1000-byte file with isDeleteOld false and a stored ETag gives offset
		// 1000.
		if (dest != null && dest.length() > 0 && !isDeleteOld
				&& !TextUtils.isEmpty(eTag)) {
			offset = dest.length();
		}
		HttpURLConnection conn;
		int code;
		try {
			conn = open(url, postData, offset);
			code = conn.getResponseCode();
			// Only a 206 reply to a resumed request is checked here; eTag is non-empty because
			// offset > 0 requires it.
			if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0
					&& !eTag.equals(conn.getHeaderField("ETag"))) {
				// 服务器上的文件已变化，从头下载
				conn.disconnect();
				offset = 0;
				conn = open(url, postData, 0);
				code = conn.getResponseCode();
			}
		} catch (IOException e) {
			notifyError(DownloadErrorCode.NETWORK_EXCEPTION, e.toString());
			return;
		}
		// A 200 means the server ignored Range and is sending the whole file, so writing restarts
		// at byte 0.
		if (code == HttpURLConnection.HTTP_OK) {
			offset = 0;
		} else if (code != HttpURLConnection.HTTP_PARTIAL || offset == 0) {
			conn.disconnect();
			notifyError(DownloadErrorCode.BAD_REQUEST, "http status " + code);
			return;
		}

		if (dest == null) {
			dest = newFile(target, url, isDeleteOld);
		}
		File dir = dest.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			conn.disconnect();
			notifyError(DownloadErrorCode.FILE_CREATE_FAILED, dir.getPath());
			return;
		}

		long length = parseLong(conn.getHeaderField("Content-Length"));
		// When resuming, the body holds only the rest of the file, so offset 1000 with
		// Content-Length 4000 gives total 5000; a missing or unparsable length gives -1.
		long total = length < 0 ? -1 : offset + length;
		if (!mCanceled && mListener != null) {
			mListener.onStart(total, conn.getContentType(),
					dest.getAbsolutePath(), conn.getHeaderField("ETag"), this);
		}

		RandomAccessFile file;
		try {
			file = new RandomAccessFile(dest, "rw");
			// Truncates the file at the resume point, or empties it when offset is 0.
			file.setLength(offset);
			file.seek(offset);
		} catch (IOException e) {
			conn.disconnect();
			notifyError(DownloadErrorCode.FILE_CREATE_FAILED, e.toString());
			return;
		}
		long current = offset;
		int lastPercent = -1;
		try {
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				synchronized (mWriteLock) {
					// Breaking leaves current short of total, so the check below calls
					// notifyError, which stays silent because mCanceled is set.
					if (mCanceled) {
						break;
					}
					try {
						file.write(buf, 0, n);
					} catch (IOException e) {
						notifyError(DownloadErrorCode.FILE_WRITE_EXCEPTION, e.toString());
						return;
					}
				}
				current += n;
				// Counts from the start of the file, so 2500 of 5000 bytes is 50; with an unknown
				// total the value stays 0 and only the first chunk reports progress.
				int percent = total > 0 ? (int) (current * 100 / total) : 0;
				if (percent != lastPercent && !mCanceled && mListener != null) {
					lastPercent = percent;
					mListener.onProgress(current, percent, this);
				}
			}
			in.close();
		} catch (IOException e) {
			notifyError(DownloadErrorCode.NETWORK_EXCEPTION, e.toString());
			return;
		} finally {
			closeQuietly(file);
			conn.disconnect();
		}
		// A stream that ends early or runs past Content-Length is an error; with an unknown total
		// any length is accepted.
		if (total >= 0 && current != total) {
			notifyError(DownloadErrorCode.HTTP_DATA_ERROR, "length " + current + "/" + total);
		} else if (!mCanceled && mListener != null) {
			mListener.onFinish(dest.getAbsolutePath(), this);
		}
	}

	private HttpURLConnection open(String url, byte[] postData, long offset)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Stored before the flag check: a cancel that ran earlier is caught by the check, and a
		// cancel that runs later finds this connection and disconnects it.
		mConnection = conn;
		if (mCanceled) {
			conn.disconnect();
			throw new IOException("canceled");
		}
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (offset > 0) {
			conn.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		if (postData != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(postData.length);
			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();
		}
		return conn;
	}

	/** 由存放目录和url的文件名得到新文件；同名文件存在且不覆盖时在文件名后加序号 */
	private File newFile(String target, String url, boolean isDeleteOld) {
		File file = new File(target);
		// A target that ends with the separator or names an existing directory gets the url's last
		// path segment appended, or "download" when the url has none.
		if (target.endsWith(File.separator) || file.isDirectory()) {
			String name = Uri.parse(url).getLastPathSegment();
			file = new File(file, TextUtils.isEmpty(name) ? "download" : name);
		}
		if (file.exists() && isDeleteOld) {
			file.delete();
		}
		String path = file.getPath();
		int dot = path.lastIndexOf('.');
		// A dot inside a directory name, as in /sd/v1.2/app, marks no extension, so the number
		// goes at the end: /sd/v1.2/app-1.
		if (dot <= path.lastIndexOf(File.separatorChar)) {
			dot = path.length();
		}
		// Counts up until a name is free: if app.apk and app-1.apk exist, the result is app-2.apk.
		for (int i = 1; file.exists(); i++) {
			file = new File(path.substring(0, dot) + "-" + i + path.substring(dot));
		}
		return file;
	}

	private static long parseLong(String value) {
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void closeQuietly(RandomAccessFile file) {
		try {
			file.close();
		} catch (IOException e) {
			Logging.d(TAG, "close file error " + e);
		}
	}

	private void notifyError(int code, String text) {
		Logging.d(TAG, "download error " + code + " " + text);
		if (!mCanceled && mListener != null) {
			mListener.onError(code, text, this);
		}
	}
}
