/*
 * Sends a GET or POST on a new thread for each call and, on that thread, hands the whole response
 * body to onResult or an error code to onError. get and post differ only in whether a body is
 * written. cancel sets a flag and disconnects the current connection; each callback checks the
 * flag first, so neither fires once it is set.
 */
package com.iflytek.update.http.impl;

import android.content.Context;

import com.iflytek.update.http.interfaces.HttpErrorCode;
import com.iflytek.update.http.interfaces.HttpSimpleRequest;
import com.iflytek.update.http.listener.OnHttpRequestListener;
import com.iflytek.update.util.log.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单Http请求：在独立线程中用HttpURLConnection发送，结果通过监听器回调（回调在该线程中）
 */
public class HttpSimpleRequestImpl implements HttpSimpleRequest {
	private static final String TAG = "HttpSimpleRequestImpl";

	private static final int TIMEOUT = 20000;

	private final long mId;
	private final int mType;
	private OnHttpRequestListener mListener;
	private volatile boolean mCanceled = false;
	/**
	 * Set on the worker thread and read by cancel on another thread, hence volatile.
	 */
	private volatile HttpURLConnection mConnection;

	public HttpSimpleRequestImpl(int type, Context context) {
		// The id defaults to the current time in milliseconds and also names the worker thread.
		this(System.currentTimeMillis(), type, context);
	}

	public HttpSimpleRequestImpl(long id, int type, Context context) {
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
		mCanceled = true;
		HttpURLConnection conn = mConnection;
		// Disconnecting makes a pending connect or read throw an IOException, and notifyError then
		// stays silent.
		if (conn != null) {
			conn.disconnect();
		}
	}

	@Override
	public void get(String url) {
		request(url, null);
	}

	@Override
	public void post(String url, byte[] postData) {
		request(url, postData);
	}

	@Override
	public void setOnHttpRequestListener(OnHttpRequestListener listener) {
		mListener = listener;
	}

	private void request(final String url, final byte[] postData) {
		new Thread("HttpSimpleRequest-" + mId) {
			@Override
			public void run() {
				execute(url, postData);
			}
		}.start();
	}

	private void execute(String url, byte[] postData) {
		byte[] result;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			mConnection = conn;
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(postData.length);
				OutputStream out = conn.getOutputStream();
				out.write(postData);
				out.close();
			}
			int code = conn.getResponseCode();
			// Only 200 counts as success, so a 204 or 206 is reported as BAD_REQUEST.
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				notifyError(HttpErrorCode.BAD_REQUEST, "http status " + code);
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			// The whole body is held in memory before the callback is made.
			result = bytes.toByteArray();
		} catch (IOException e) {
			Logging.d(TAG, "request error " + e);
			notifyError(HttpErrorCode.NETWORK_EXCEPTION, e.toString());
			return;
		}
		// A cancel that arrives after the body has been read still stops onResult.
		if (!mCanceled && mListener != null) {
			mListener.onResult(result, this);
		}
	}

	private void notifyError(int code, String text) {
		if (!mCanceled && mListener != null) {
			mListener.onError(code, text, this);
		}
	}
}
