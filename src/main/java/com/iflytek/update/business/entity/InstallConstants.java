/*
 * Holds install result codes, install broadcast actions and intent extra keys. The two action
 * names are prefixed with AppConfig's static package name when this class loads, so an AppConfig
 * must have been constructed first.
 */
package com.iflytek.update.business.entity;

public class InstallConstants {
	/** 安装成功 */
	public static final int IS_OK = 0;
	
	/** 安装未返回 */
	public static final int INSTALL_WAITING_RESULT = -2;
	
	/** 文件损坏 */
	public static final int ERROR_FILE_DAMAGE = 1; 
	/** 格式无法识别 */
	public static final int ERROR_FORMAT_INVALID = 2;
	/** 平台不匹配 */
	public static final int ERROR_PLATFORM_INVALID = 3; 
	
	/** 应用程序版本太高，不能安装 */
	public static final int ERROR_VERSION_HIGH = 4;
	
	/** 应用程序版本太低，不能安装 */
	public static final int ERROR_VERSION_LOW = 5;
	
	/** 存储空间不足 */
	public static final int ERROR_MEMORY_LOW = 6;
	
	/** 已经安装了相同但代码更高的版本 */
	public static final int ERROR_EXIST_HIGH_VERSION = 7; 
	
	/** 反安装失败 */
	public static final int ERROR_UNINSTALL_FAIL = 1; 
	
	/** 其他错误 */
	public static final int ERROR_OTHER = 15;
	
	
	/**
	 * DownloadController listens for this action and for ACTION_INSTALL_START, and forwards both
	 * to each listener's installStatusChanged.
	 */
	public static final String ACTION_INSTALL_COMPLETE = AppConfig.getPackagetName() + ".install_complete";
	
	public static final String ACTION_INSTALL_START = AppConfig.getPackagetName() + ".action.install_start";

	/** EXTRA_INSTALL_TYPE */
	public static final String EXTRA_INSTALL_TYPE = "install_type";
	
	/** EXTRA_INSTALL_RESULT */
	public static final String EXTRA_INSTALL_RESULT = "install_result";
	
	/** 临时文件后缀 */
	public static final String TEMP_SUFFIX = ".tmp";
}
