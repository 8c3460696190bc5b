package com.iflytek.update.http.interfaces;

import com.iflytek.update.http.listener.OnHttpRequestListener;

/**
 * <p>
 * Title: HttpSimpleRequest.java
 * </p>
 * <p>
 * Description: 简单的一次性返回结果的Http请求
 * </p>
 */

public interface HttpSimpleRequest extends HttpRequest {
	/** 简单Http请求，即HttpGet请求 */
	public void get(String url);

	/** 简单Http请求，即HttpPost请求 */
	public void post(String url, byte[] postData);

	/** 简单Http请求回调，用于接收数据等 */
	public void setOnHttpRequestListener(OnHttpRequestListener listener);
}
