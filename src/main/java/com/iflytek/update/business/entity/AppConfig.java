/*
 * Reads the running app's version name, version code and package name, plus the product name,
 * channel name and channel id from the manifest meta-data. It keeps one shared instance, created
 * on demand by getAppConfig. The constructor does all the reading, and if any read throws, it
 * fills only the values still missing with placeholder text. The package name is kept in a static
 * field so that constants classes can build action strings from it. This means an AppConfig must
 * be constructed before those classes are first used.
 */
package com.iflytek.update.business.entity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用配置类<br>
 * 该类主要用于存储应用配置相关的一些静态常量<br>
 * 该类的实例中存储了当前应用运行时的一些信息<br>
 *
 */
public class AppConfig {
	
	/** 保存应用的上下文 */
	public Context mContext = null;
	
	//版本检查的url
	public static String BaseURL = System.getProperty("ilaw.update.url", "http://service.example/speech/get_version.php");
	
	/** TAG */
	public static String TAG = "AutoUpdate";

	/** 应用的appid */
	private String mAppid;

	/** 应用版本名 */
	private String mVersion;
	
	/** 应用渠道号 */
	public String mChannelId;
	
	/** 应用渠道名 */
	public String mChannelName;
	
	/** 应用产品名 */
	public String mProductName;

	/**
	 * Set to an empty string in the constructor and never changed afterwards; read only through
	 * getCaller.
	 */
	private String mCaller;

	/** 应用版本号 */
	private String mVersionCode;

	/** 应用包名 */
	public static String mPackageName;

	/** AppConfig 实例 */
	private static AppConfig mInstance = null;

	/** 渠道Id */
	public static final String KEY_CHANNEL_ID = "CHANNEL_ID";

	/** 渠道名称 */
	private static final String KEY_CHANNEL_NAME = "CHANNEL_NAME";

	/** 产品名称 */
	private static final String KEY_PRODUCT_NAME = "PRODUCT_NAME";

	/**
	 * 类初始化<br>
	 * 在该函数中会从清单文件中获取相应的配置参数<br>
	 * 
	 * @param context
	 *            应用上下文
	 */
	public AppConfig(Context context) {
		this.mContext = context;
		try {
			// 从清单中获取需要的参数
			mCaller = "";
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			mVersion = pi.versionName;
			mVersionCode = "" + pi.versionCode;
			mPackageName = pi.packageName;

			ApplicationInfo appInfo = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			mProductName = appInfo.metaData.getString(KEY_PRODUCT_NAME);
			mChannelName = appInfo.metaData.getString(KEY_CHANNEL_NAME);
			// Using get(...).toString() also accepts a numeric meta-data value. A missing key
			// returns null, and calling toString on it sends control to the catch block.
			mChannelId = appInfo.metaData.get(KEY_CHANNEL_ID).toString();
		} catch (Exception e) {
			// 只补上没能读到的值，已读到的版本和名称保留
			if (mVersionCode == null) {
				mVersion = "1.1.1XXX";
				mVersionCode = "1";
			}
			if (mProductName == null) {
				mProductName = "UNKNOWN";
			}
			// Reset without a check because the channel id is read in the last step of the try
			// block, so reaching the catch block means it was never set.
			mChannelId = "UNKNOWN";
			if (mChannelName == null) {
				mChannelName = "UNKNOWN";
			}
		}
	}

	/**
	 * Not synchronized. The first context passed creates the instance, and any context passed
	 * later is ignored.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (mInstance == null) {
			mInstance = new AppConfig(context);
		}
		return mInstance;
	}

	public void setAppId(String appid) {
		mAppid = appid;
	}

	public String getAppid() {
		return mAppid;
	}

	public void setVersionCode(String versioncode) {
		this.mVersionCode = versioncode;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getCaller() {
		return mCaller;
	}

	public String getVersionCode() {
		return mVersionCode;
	}

	public static String getPackagetName() {
		return mPackageName;
	}

}
