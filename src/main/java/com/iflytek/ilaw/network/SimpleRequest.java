/*
 * Concrete BaseClient where the URL and method are fixed in the constructor and params are added
 * one by one before request. Its own callbacks are empty, so results reach only the
 * RequestHandler.
 */
package com.iflytek.ilaw.network;

import com.loopj.android.http.RequestParams;

public class SimpleRequest extends BaseClient {

	private String mUrl = "";
	private Method mMethod;
	protected RequestParams params = new RequestParams();

	public SimpleRequest(String url, Method method) {
		this.mUrl = url;
		this.mMethod = method;
	}

	@Override
	protected RequestParams getParams() {
		return params;
	}

	@Override
	protected String getUrl() {
		return mUrl;
	}

	@Override
	protected Method getMethod() {
		return mMethod;
	}

	public void putParam(String key, Object val) { 
		// Removing first clears any earlier value stored under this key, whatever its type, before
		// the new one is set.
		params.remove(key);
		params.put(key, val);
	}

	public void removeParam(String key) { 
		params.remove(key);
	}
	
	public void onFailed(int error_code, String error_msg) {}

	@Override
	public void onSuccess(String json) {}

}
