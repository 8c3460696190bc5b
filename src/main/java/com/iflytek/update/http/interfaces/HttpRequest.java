package com.iflytek.update.http.interfaces;

/**
 * <p>
 * Title: HttpRequest.java
 * </p>
 * <p>
 * Description: Http请求
 * </p>
 */

public interface HttpRequest {
	public int getType();

	/**
	 * Listener callbacks receive the request itself, so this id tells apart requests sharing one
	 * listener.
	 */
	public long getId();

	/** 停止一个请求，主要用于界面退出时候清除以存在的请求 */
	public void cancel();

}
