package com.iflytek.update.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Static entry point that forwards every argument unchanged to NotificationCreator.
 */
public class NotificationFactory {
	public static Notification getNotice(Context context, int iconId, Intent clickIntent, Intent deleteIntent, String tickerText, String detail) {
		return NotificationCreator.getNotice(context, iconId, clickIntent, deleteIntent, tickerText, detail);
	}
	
	/**
	 * Same as above, but also passes fileSize and size through.
	 */
	public static Notification getNotice(Context context, int iconId, Intent clickIntent, Intent deleteIntent, String tickerText, String detail, long fileSize, long size) {
		return NotificationCreator.getNotice(context, iconId, clickIntent, deleteIntent, tickerText, detail, fileSize, size);
	}
}
