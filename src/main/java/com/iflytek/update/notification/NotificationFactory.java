/*
 * Forwards notification requests unchanged to NotificationCreator, giving callers one static entry
 * point to build a Notification from an icon, click and delete intents, title and description,
 * with optional current and total sizes.
 */
package com.iflytek.update.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

public class NotificationFactory {
	/**
	 * Passes every argument through as is and adds no checks of its own.
	 */
	public static Notification getNotice(Context context, int iconId, Intent clickIntent, Intent deleteIntent, String title, String description) {
		return NotificationCreator.getNotice(context, iconId, clickIntent, deleteIntent, title, description);
	}
	
	/**
	 * Same as above, but also passes currentSize and totalSize through.
	 */
	public static Notification getNotice(Context context, int iconId, Intent clickIntent, Intent deleteIntent, String title, String description, long currentSize, long totalSize) {
		return NotificationCreator.getNotice(context, iconId, clickIntent, deleteIntent, title, description, currentSize, totalSize);
	}
}
