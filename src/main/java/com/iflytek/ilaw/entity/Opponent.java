/*
 * Serializable description of an opponent: username, image string, real name and icon resource id,
 * each stored as given. The two-argument constructor leaves realName null and iconResId 0.
 * Opponents are serialized inside ChallengeRecord when User writes its history, so any added field
 * must be Serializable or transient.
 */
package com.iflytek.ilaw.entity;

import java.io.Serializable;

/**
 * 对手
 */
public class Opponent implements Serializable {

	private static final long serialVersionUID = 2L;
	private String username;
	private String img;
	private String realName;

	private int iconResId;

	public Opponent() {
	}

	public Opponent(String username, String img) {
		super();
		this.username = username;
		this.img = img;
	}

	public Opponent(String username, String img, String realName, int iconResId) {
		super();
		this.username = username;
		this.img = img;
		this.realName = realName;
		this.iconResId = iconResId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}
	
}
