/*
 * Holds the string and integer constants that the download module shares: SQLite column names,
 * Intent extra keys, operation codes, broadcast actions and a retry limit. Column and extra
 * constants for the same field have identical values, for example "url" and "status", so a value
 * read from a row can be put into an Intent under the same string. getHandleServiceAction builds a
 * service action for the calling app by appending a fixed suffix to its package name.
 */
package com.iflytek.update.download;

/**
 * 下载常量
 *
 */
public class DownloadConstants {

	/**
	 * 常量
	 */
	public static final String ACTION = "download";

	/**
	 * 服务action ： 包名 + SERVICE_ACTION 值
	 */
	private final static String SERVICE_ACTION = ".download.handler_service";

	/**
	 * 服务名称 ： contextPkgName 包名
	 * @param contextPkgName
	 * @return
	 */
	public static String getHandleServiceAction(String contextPkgName){

		// Plain concatenation, for example "com.example.app" gives
		// "com.example.app.download.handler_service". The suffix already starts with a dot, so the
		// package name must be passed without a trailing dot. A null argument yields the text
		// "null" before the suffix.
		return contextPkgName + SERVICE_ACTION;
	}

	/**
	 * 最大重试次数
	 */
	public static final int MAX_RETRY_CNT = 3;

	/**
	 * 数据库列名
	 */
	public static final String COLUMN_ID 							= "id";
	/**
	 * Each column name here matches the extra name of the same field further down, so both kinds
	 * of constant can be used interchangeably.
	 */
	public static final String COLUMN_TYPE 							= "type";
	public static final String COLUMN_TITLE 						= "title";
	public static final String COLUMN_URL 							= "url";
	public static final String COLUMN_MIME_TYPE 					= "mime_type";
	public static final String COLUMN_FILE_PATH 					= "file_path";
	public static final String COLUMN_SPECIFIED_PATH 				= "specified_path";
	public static final String COLUMN_STATUS 						= "status";
	public static final String COLUMN_ERROR_CODE 					= "error_code";
	public static final String COLUMN_TOTAL_LENGTH 					= "total_length";
	public static final String COLUMN_CURRENT_LENGTH 				= "current_length";
	public static final String COLUMN_VISIBILITY 					= "visibility";
	public static final String COLUMN_ETAG 							= "etag";
	public static final String COLUMN_RETRY_CNT						= "retry_cnt";
	public static final String COLUMN_FOREGROUND					= "foreground";
	public static final String COLUMN_COVER							= "cover";
	public static final String COLUMN_RANGE							= "range";
	public static final String COLUMN_DELETE_DB						= "delete_db";
	/**
	 * The stored column for the redirect URL is named "additional_info", not after the redirect,
	 * so any table or query must use that string.
	 */
	public static final String COLUMN_REDIRECT_URL					= "additional_info";
	/**
	 * The constant name is spelled POSR while its value is "post_data", matching EXTRA_POST_DATA.
	 */
	public static final String COLUMN_POSR_DATA						= "post_data";
	public static final String COLUMN_VIEW							= "view";

	/**
	 * 添加下载的extra
	 */
	public static final String EXTRA_ACTION							= "com.iflytek.download.action";

	/**
	 * 广播 extra 字段
	 */
	public static final String EXTRA_ID 							= "id";
	/**
	 * These keys are what DownloadBroadcast puts into its intents, and receivers must read extras
	 * with the same strings.
	 */
	public static final String EXTRA_TYPE 							= "type";
	public static final String EXTRA_TITLE 							= "title";
	public static final String EXTRA_URL 							= "url";
	public static final String EXTRA_MIME_TYPE 						= "mime_type";
	public static final String EXTRA_FILE_PATH 						= "file_path";
	public static final String EXTRA_STATUS 						= "status";
	public static final String EXTRA_ERROR_CODE 					= "error_code";
	public static final String EXTRA_TOTAL_LENGTH 					= "total_length";
	public static final String EXTRA_CURRENT_LENGTH 				= "current_length";
	public static final String EXTRA_VISIBILITY 					= "visibility";
	public static final String EXTRA_ETAG 							= "etag";
	public static final String EXTRA_FOREGROUND						= "foreground";
	public static final String EXTRA_COVER							= "cover";
	public static final String EXTRA_RANGE							= "range";
	public static final String EXTRA_DELETE_DB						= "delete_db";
	/**
	 * No column constant matches this key, and DownloadBroadcast sends it only with the running
	 * broadcast.
	 */
	public static final String EXTRA_DOWNLOAD_PERCENT				= "download_percent";
	public static final String EXTRA_RETRY_CNT						= "retry_cnt";
	public static final String EXTRA_REDIRECT_URL					= "additional_info";
	public static final String EXTRA_POST_DATA						= "post_data";
	public static final String EXTRA_VIEW							= "view";

	/**
	 * 操作类型
	 */
	public static final int ACTION_VALUE_NOTHING					= 0;		// 无
	/**
	 * Codes run from 0 to 14 with no gaps or repeats, and 0 means no operation, so a new code must
	 * not reuse any of these values.
	 */
	public static final int ACTION_VALUE_ADD	 					= 1;		// 添加
	public static final int ACTION_VALUE_RESUME	 					= 2;		// 恢复
	public static final int ACTION_VALUE_RESUME_ALL 				= 3;		// 恢复所有
	public static final int ACTION_VALUE_RESTART	 				= 4;		// 重启
	public static final int ACTION_VALUE_PAUSE	 					= 5;		// 暂停
	public static final int ACTION_VALUE_REMOVE 					= 6;		// 移除
	public static final int ACTION_VALUE_CHANGE_VISIBILITY 			= 7;		// 修改可见
	public static final int ACTION_VALUE_RESTART_ALL 				= 8;		// 重启所有
	public static final int ACTION_VALUE_CHANGE_ALL_VISIBILITY 		= 9;		// 修改所有可见
	public static final int ACTION_VALUE_CHANGE_FOREGROUND 			= 10;		// 修改前景
	public static final int ACTION_VALUE_CHANGE_ALL_FOREGROUND 		= 11;		// 修改所有前景
	public static final int ACTION_VALUE_CHANGE_VIEW				= 12;		// 修改查看标志
	public static final int ACTION_VALUE_PAUSE_ALL 					= 13;		// 暂停所有
	public static final int ACTION_VALUE_REMOVE_ALL 				= 14;		// 移除所有

	/**
	 * 下载广播action
	 */
	public static final String ACTION_DOWNLOAD_WAITING 				= "com.iflytek.download.waiting";
	/**
	 * Each action shares the prefix of EXTRA_ACTION and differs only in its last segment; a
	 * receiver must filter on these exact strings, including the spelling "pendding".
	 */
	public static final String ACTION_DOWNLOAD_PENDDING 			= "com.iflytek.download.pendding";
	public static final String ACTION_DOWNLOAD_RUNNING 				= "com.iflytek.download.running";
	public static final String ACTION_DOWNLOAD_FINISHED 			= "com.iflytek.download.finished";
	public static final String ACTION_DOWNLOAD_ERROR 				= "com.iflytek.download.error";
	public static final String ACTION_DOWNLOAD_STARTED 				= "com.iflytek.download.started";
	public static final String ACTION_DOWNLOAD_STOPPED 				= "com.iflytek.download.stopped";
	public static final String ACTION_DOWNLOAD_REMOVED 				= "com.iflytek.download.removed";
	public static final String ACTION_DOWNLOAD_ALLSTOPPED 			= "com.iflytek.download.allstopped";
	public static final String ACTION_DOWNLOAD_ALLREMOVED 			= "com.iflytek.download.allremoved";

}
