package com.iflytek.update.http.listener;

import com.iflytek.update.http.interfaces.HttpSimpleRequest;

/**
 * <p>
 * Title: OnHttpRequestListener.java
 * </p>
 * <p>
 * Description: 普通http请求监听器接口
 * </p>
 */

public interface OnHttpRequestListener {
	/** 简单Http请求返回结果数据回调函数，用于接收数据等 */
	public void onResult(byte[] pData, HttpSimpleRequest request);

	/** 简单Http请求处理过程中如果有错误发生则回调下面函数，用于提示用户等 */
	public void onError(int errorCode, String sError, HttpSimpleRequest request);
}
