/*
 * The two string callbacks BaseClient calls on its own subclass for each reply, before the
 * RequestHandler.
 */
package com.iflytek.ilaw.network;

public interface HttpResponseHandler { 
	public void onSuccess(String response);
	public void onFailed(int statusCode, String response);
}
