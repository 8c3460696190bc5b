/*
 * Integer codes for a download task's state, from -1 (unknown) through 5 (error);
 * DownloadBroadcast.sendBroadcast switches on them to pick a broadcast.
 */
package com.iflytek.update.download;

/**
 * 下载条目状态
 *
 */
public class DownloadStatus {

	/**
	 * 未知
	 */
	public static final int STATUS_UNKNOWN					= -1;

	/**
	 * 等待
	 */
	public static final int STATUS_WAITING					= 0;

	/**
	 * 排队
	 */
	public static final int STATUS_PENDDING					= 1;

	/**
	 * 下载中
	 */
	public static final int STATUS_RUNNING					= 2;

	/**
	 * 已完成
	 */
	public static final int STATUS_FINISHED					= 3;

	/**
	 * 已停止
	 */
	public static final int STATUS_STOPPED					= 4;

	/**
	 * 失败
	 */
	public static final int STATUS_ERROR					= 5;

	/**
	 * Finished counts as stopped here: 3 and 4 return true, while error (5) returns false.
	 */
	public static boolean isStatusStopped(int status) {
        return (status == DownloadStatus.STATUS_STOPPED) || (status == DownloadStatus.STATUS_FINISHED);
    }
}
