/*
 * Base for HTTP API calls that share one AsyncHttpClient. A subclass supplies the URL, method and
 * params, request sends them, and a private handler turns each reply into onSuccess or onFailed. A
 * reply body counts as success only if it parses as a BaseResponse whose status is SUCCESS;
 * anything else fails with code -1. Each outcome goes first to the subclass's own
 * HttpResponseHandler methods, then to the RequestHandler given to request. The handle of the
 * latest call is kept so that cancel can stop it.
 */
package com.iflytek.ilaw.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.iflytek.ilaw.model.BaseResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.apache.http.Header;

/**
 * 基类 控制接口请求
 * 
 */
abstract public class BaseClient implements HttpResponseHandler {

	/**
	 * Static, so every subclass shares one client, with the pool size, timeout and Accept header
	 * set in the static block below.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/** 请求方式 */
	public static enum Method {
		GET, POST
	}

	static {
		client.setMaxConnections(5);// 设置同一链接池的访问数量
		client.setTimeout(30000);// 毫秒
		// Every request asks for JSON, which the success path then parses with Gson.
		client.addHeader("Accept", "application/json");
	}

	
	/** 请求回调 */
	public static interface RequestHandler {
		public void onSuccess(String response);
		public void onFailed(int statusCode, String response);
		public void onStart();
	}
	
	/**
	 * Set by request and read by the response handler only when the reply arrives. A second
	 * request on the same instance replaces it, so a late reply to the first call goes to the
	 * newer handler.
	 */
	protected RequestHandler mRequestHandler;
	/**
	 * Holds only the most recent call; cancel acts on this one.
	 */
	private RequestHandle handle;

	/**
	 * onStart runs synchronously before the call is queued. A method other than GET or POST,
	 * including null, sends nothing, so the handler never gets onSuccess or onFailed.
	 */
	public void request(RequestHandler requestHandler) {
		mRequestHandler = requestHandler;
		mRequestHandler.onStart();
		Method method = getMethod();
		if (method == Method.GET) {
			get(getUrl(), getParams(), this);
		} else if (method == Method.POST) {
			post(getUrl(), getParams(), this);
		}
	}

	/**
	 * Same flow as request(RequestHandler), but the Context is handed to the library together with
	 * the call.
	 */
	public void request(Context context, RequestHandler requestHandler) {
		mRequestHandler = requestHandler;
		mRequestHandler.onStart();
		Method method = getMethod();
		if (method == Method.GET) {
			get(context, getUrl(), getParams(), this);
		} else if (method == Method.POST) {
			post(context, getUrl(), getParams(), this);
		}
	}

	protected abstract String getUrl();

	protected abstract Method getMethod();

	protected abstract RequestParams getParams();

	/**
	 * Adapts the library's byte-array callbacks to string callbacks. The wrapped handler is the
	 * enclosing client, because request passes this.
	 */
	private class ResponseHandler extends AsyncHttpResponseHandler {

		private HttpResponseHandler clientHandler;

		private ResponseHandler(HttpResponseHandler handler) {
			clientHandler = handler;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable throwable) {
			// With no body, the error text depends on the throwable: an IOException gets the
			// network-connection hint, and anything else gets the unknown-error text.
			if (null == responseBody) { 
				if (throwable instanceof IOException) {
					responseBody = "请检查网络连接是否正常".getBytes(); 
				} else {
					responseBody = "未知错误".getBytes(); 
				} 
			} 
			// new String without a charset decodes with the platform default, here and on the
			// success path.
			String err = new String(responseBody); 
			// One try covers both callbacks. If the subclass's onFailed throws, the RequestHandler
			// is never told and the exception is only printed.
			try { 
				clientHandler.onFailed(statusCode, err); 
				mRequestHandler.onFailed(statusCode, err);
			} catch (Exception e) { 
				e.printStackTrace();
			} 
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String json = new String(responseBody);

			// At this stage only status and message are read. The full JSON text is passed on so
			// the caller can parse it into its own type.
			Gson gson = new Gson(); 
			BaseResponse baseResponse = null;
			try {
				baseResponse = gson.fromJson(json, BaseResponse.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// 空回复、不是JSON或没有status的回复都按失败处理
			if (baseResponse == null || !("SUCCESS".equalsIgnoreCase(baseResponse.status))) {
				// For a body with status FAIL and message x, both handlers get onFailed(-1, x);
				// the HTTP status code is not passed on in this case.
				String err = baseResponse == null ? "未知错误" : baseResponse.message;
				try {
					clientHandler.onFailed(-1, err);
					mRequestHandler.onFailed(-1, err);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			// The subclass hook runs first, then the RequestHandler. An exception in the hook
			// skips the second call.
			try {
				clientHandler.onSuccess(json);
				mRequestHandler.onSuccess(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each of the four send helpers overwrites handle, so only the newest call can be cancelled.
	 */
	private void get(String url, RequestParams params,
			HttpResponseHandler handler) {
		handle = client.get(getAbsoluteUrl(url), params, new ResponseHandler(
				handler));
	}

	private void get(Context context, String url, RequestParams params,
			HttpResponseHandler handler) {
		handle = client.get(context, getAbsoluteUrl(url), params,
				new ResponseHandler(handler));
	}

	private void post(String url, RequestParams params,
			HttpResponseHandler handler) {
		handle = client.post(getAbsoluteUrl(url), params, new ResponseHandler(
				handler));
	}

	private void post(Context context, String url, RequestParams params,
			HttpResponseHandler handler) {
		handle = client.post(context, getAbsoluteUrl(url), params,
				new ResponseHandler(handler));
	}
	
	/** 单个 请求 取消 **/
	public void cancel(boolean mayInterruptIfRunning) {
		// Does nothing before any request or after the last one has finished.
		// mayInterruptIfRunning is passed straight to the library's cancel.
		if ((handle != null) && (!handle.isFinished())) {
			handle.cancel(mayInterruptIfRunning);
		}
	}

	/**
	 * The base comes from the ilaw.api.url system property, with a built-in fallback when it is
	 * unset. No slash is added or removed, so a base ending in a slash plus user/login joins as
	 * base followed by user/login.
	 */
	private String getAbsoluteUrl(String relativeUrl) {
		return System.getProperty("ilaw.api.url", "http://api.example/") + relativeUrl;
	}

}
