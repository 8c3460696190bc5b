/*
 * Holds the settings for one notification as a plain serializable bean and turns them into an
 * Android Notification on demand. Setters fill the fields in any order. getNotification copies the
 * icon, title, flags, defaults and time into a new Notification and then attaches the stored
 * PendingIntent, or a fallback one.
 */
package com.iflytek.update.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class NotificationItem implements Serializable {
	private static final long serialVersionUID = 8902243270935071752L;

	/**
	 * Only stored and returned here; getNotification does not read it.
	 */
	private long mId;
	private String mTitle;
	private String mDescription;
	private int mIconId;
	private int mFlag;
	private int mDefaults;
	private long mWhen;
	private PendingIntent mPendingIntent;

	public Notification getNotification(Context context) {
		Notification notification = new Notification();
		
		notification.icon = mIconId;
		// The title serves as the ticker text here and as the expanded title passed to
		// setLatestEventInfo below.
		notification.tickerText = mTitle;
		notification.flags = mFlag;
		notification.defaults = mDefaults;
		notification.when = mWhen;
		
		// With no intent set, a PendingIntent wrapping an empty Intent is created and kept in
		// mPendingIntent. Later calls reuse that same intent instead of building a new one.
		if (null == mPendingIntent) {
			Intent intent = new Intent();
			mPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		}
		
		notification.setLatestEventInfo(context, mTitle, mDescription, mPendingIntent);
		
		return notification;
	}
	
	public void setId(long id) {
		mId = id;
	}
	
	public long getId() {
		return mId;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setFlag(int flag) {
		mFlag = flag;
	}
	
	public int getFlag() {
		return mFlag;
	}
	
	public void setIconId(int id) {
		mIconId = id;
	}
	
	public int getIconId() {
		return mIconId;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setDefaults(int defaults) {
		mDefaults = defaults;
	}
	
	public int getDefaults() {
		return mDefaults;
	}
	
	public void setPendingIntent(PendingIntent pendingIntent) {
		mPendingIntent = pendingIntent;
	}
	
	public PendingIntent getPendingIntent() {
		return mPendingIntent;
	}
	
	public void setWhen(long when) {
		mWhen = when;
	}
	
	public long getWhen() {
		return mWhen;
	}
}
