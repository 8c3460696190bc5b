/*
 * Reports whether external storage is mounted, and gives its absolute path, reading both from
 * Environment on every call.
 */
package com.iflytek.update.util.system;

import android.os.Environment;

/**
 * SD卡状态
 */
public class SDCardHelper {

	/** SD卡已挂载且可写 */
	public static boolean checkSDCardStatus() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
