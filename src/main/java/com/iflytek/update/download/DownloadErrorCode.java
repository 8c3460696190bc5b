package com.iflytek.update.download;

import com.iflytek.update.http.interfaces.HttpErrorCode;

/**
 * 下载错误类型
 *
 */
public class DownloadErrorCode implements HttpErrorCode{

	/**
	 * 下载正常
	 */
	public static final int DOWNLOAD_OK 				= 0;

	/**
	 * 网络连接失败
	 */
	public static final int NO_CONNECTION				= 900;

	/**
	 * 下载中已经存在该任务
	 */
	public static final int EXIST_RUNNING_TASK			= 901;

	/**
	 * 已暂停的任务中存在该任务
	 */
	public static final int EXIST_STOPPED_TASK			= 902;

	/**
	 * 不存在该任务
	 */
	public static final int NOT_EXIST_TASK				= 903;

	/**
	 * 已经存在
	 */
	public static final int EXIST_TASK					= 904;

	/**
	 * 数据库操作错误
	 */
	public static final int DATABASE_ERROR				= 905;

	/**
	 * 达到任务上限
	 */
	public static final int TASK_REACH_LIMIT			= 906;

	/**
	 * 存在下载完成的任务
	 */
	public static final int EXIST_FINISH_TASK			= 907;

}
