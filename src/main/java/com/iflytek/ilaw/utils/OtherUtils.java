/*
 * Formats a millisecond timestamp as yyyy-MM-dd HH:mm in the device's default time zone; for
 * example, 0 gives 1970-01-01 08:00 at UTC+8.
 */
package com.iflytek.ilaw.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OtherUtils {

	// 毫秒时间戳格式化为 年-月-日 时:分
	public static String formatDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		return format.format(new Date(time));
	}
}
