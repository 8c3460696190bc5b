package com.iflytek.update.http.listener;

import com.iflytek.update.http.interfaces.HttpDownload;

/**
 * <p>
 * Title: OnHttpDownloadListener.java
 * </p>
 * <p>
 * Description: 断点续传下载http请求监听器接口
 * </p>
 */

public interface OnHttpDownloadListener {
	/** 断点续传下载请求数据开始传送的回调函数，返回数据文件总长度等数据 */
	public void onStart(long totalLength, String mimeType, String filePath,
			String eTag, HttpDownload request);

	/** 断点续传下载请求处理数据的回调函数，暂时不传送数据 */
	public void onProgress(long currentLength, int percent, HttpDownload request);

	/** 断点续传下载请求处理数据的回调函数，传送结果数据 */
	public void onFinish(String filePath, HttpDownload request);

	/** 断点续传下载请求数据传送工程如果有错误发生的回调函数 */
	public void onError(int errorCode, String sError, HttpDownload request);
}
