package com.iflytek.update.http.interfaces;

import com.iflytek.update.http.listener.OnHttpDownloadListener;

/**
 * <p>
 * Title: HttpDownload.java
 * </p>
 * <p>
 * Description: 断点续传http下载请求
 * </p>
 */

public interface HttpDownload extends HttpRequest {
	/** 断点续传下载请求Http Get方式 */
	public void start(String url, String fileName, String filePath,
			boolean isDeleteOld, String eTag);

	/** 断点续传下载请求Http Post方式 */
	public void post(String url, byte[] postData, String fileName,
			boolean isDeleteOld);

	/** 断点续传下载Http请求回调，通知下载接口保存文件 */
	public void setOnHttpDownloadListener(OnHttpDownloadListener listener);

}
