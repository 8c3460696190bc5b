/*
 * Defines broadcast actions, intent extra keys, and the type, visibility and status codes used by
 * the download module. Most action and extra names are the app's package name followed by a fixed
 * suffix. The package name comes from AppConfig's static field when this class is initialized, so
 * an AppConfig must already have been constructed before any of these fields is first read.
 */
package com.iflytek.update.business.entity;

public class IflyDownloadConstants {
	public static final String EXTRA_DOWNLOAD_TYPE = AppConfig.getPackagetName()
			+ ".EXTRA_DOWNLOAD_TYPE";
	public static final String EXTRA_CLICK_INFO = AppConfig.getPackagetName()
			+ ".EXTRA_CLICK_INFO";
	public static final String EXTRA_CLICK_FINISH_ERROR_ID = AppConfig
			.getPackagetName() + ".EXTRA_CLICK_FINISH_ERROR_ID";

	public static final String ACTION_FINISH_OR_ERROR = AppConfig
			.getPackagetName() + ".ACTION_FINISH_OR_ERROR";

	public static final String ACTION_DOWNLOAD_FINISH = AppConfig
			.getPackagetName() + ".ACTION_SOWNLOAD_FINISH";
	public static final String ACTION_DOWNLOAD_ERROR = AppConfig
			.getPackagetName() + ".ACTION_SOWNLOAD_ERROR";

	public static final String ACTION_FINISH_OR_ERROR_DOWNMANAGE = AppConfig
			.getPackagetName() + ".ACTION_FINISH_OR_ERROR_DOWNMANAGE";

	/** 启动 */
	public static final String ACTION_ACTIVE = AppConfig.getPackagetName()
			+ ".ACTION_ACTIVE";

	/** 安装失败， 解析需要的action */
	public static final String ACTION_INSTALL_FAILED = AppConfig
			.getPackagetName() + ".ACTION_INSTALL";

	/** 开始安装 */
	public static final String ACTION_INSTALL_START = AppConfig
			.getPackagetName() + ".ACTION_INSTALL_START";

	/** 停止 */
	public static final String ACTION_STOP = AppConfig.getPackagetName()
			+ ".ACTION_STOP";

	/**
	 * Unlike the names above, this action is a fixed string and does not depend on the package
	 * name.
	 */
	public static final String BROADCAST_ACTION_DOWNLOAD_PENDDING = "com.iflytek.cmcccom.iflytek.yd.download.pendding";

	public static final int TYPE_DEFAULT = 0;
	/**
	 * When a finished task of this type is started again, DownloadController installs the package.
	 * A TYPE_DEFAULT task instead only reports that the finished file already exists.
	 */
	public static final int TYPE_APPLICATION = 1; // 应用

	public static final int VISIBILITY_VISIBLE = 0; // 显示
	public static final int VISIBILITY_HIDDEN = 1; // 隐藏

	public static final int STATUS_START_INSTALL = 100; // 开始安装status
	public static final int STATUS_FINISH_INSTALL = 101; // 完成安装status

	public static final int ACTION_UPDATE_TASK = 1001; // 更新状态栏下载任务
	public static final int ACTION_CANCEL_ALL_NOTIFICATION = 1002; // 取消所有下载

	/**
	 * DownloadController appends this to the external storage root, or to the app's files
	 * directory, when the caller gives no folder.
	 */
	public static final String DEFAULT_DL_SUBDIR = "/download";
}
