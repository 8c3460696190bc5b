/*
 * Serializable list of usernames that have logged in, newest first: each add inserts at index 0,
 * duplicates included, and getLastLoginedUsername returns that entry or null when the list is
 * empty.
 */
package com.iflytek.ilaw.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> mUsernameList;

	public LoginHistory() {
		mUsernameList = new ArrayList<String>();
	}

	public String getLastLoginedUsername() {
		return mUsernameList.size() == 0 ? null : mUsernameList.get(0);
	}
	public boolean addLoginedUsername(String username) {
		if (mUsernameList != null) {
			mUsernameList.add(0, username);
			return true;
		} else {
			return false;
		}
	}
}
