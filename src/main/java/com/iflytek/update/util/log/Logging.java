/*
 * Thin static wrappers that pass a tag and message straight to Android's Log.
 */
package com.iflytek.update.util.log;

import android.util.Log;

/**
 * 日志输出
 */
public class Logging {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
