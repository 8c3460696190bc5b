/*
 * Client-side user state: login, registration and superuser flags, face and voice numbers, a face
 * bitmap and a nested User record. Most public fields also have a getter and setter, so the field
 * and its accessors read and write the same value.
 */
package com.iflytek.ilaw.model;

import android.graphics.Bitmap;

public class UserInfoModel extends BaseModel {
	public boolean logined;
	public boolean registered;
	/**
	 * Private, unlike the other flags, so it can only be reached through isSuperUser and
	 * setSuperUser; it starts false.
	 */
	private boolean isSuperUser = false;
	public String username;
	public String faceNo;
	public String voiceNo;
	public Bitmap facePic;
	public boolean isFaceLogin = false;
	public User user;

	public String getVoiceNo() {
		return voiceNo;
	}

	public void setVoiceNo(String voiceNo) {
		this.voiceNo = voiceNo;
	}

	public String getFaceNo() {
		return faceNo;
	}

	public void setFaceNo(String faceNo) {
		this.faceNo = faceNo;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isLogined() {
		return logined;
	}

	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public Bitmap getFacePic() {
		return facePic;
	}

	public void setFacePic(Bitmap facePic) {
		this.facePic = facePic;
	}

	public boolean isSuperUser() {
		return isSuperUser;
	}

	public void setSuperUser(boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}

	/**
	 * 用户名加当前时间戳
	 * 
	 * @return
	 */
	public String getRid() {
		// Appends the current epoch milliseconds directly after the username, with no separator.
		// For example, username abc at 12345 ms gives abc12345. A null username gives the text
		// null followed by the digits.
		StringBuilder sb = new StringBuilder();
		sb.append(username).append(System.currentTimeMillis());
		return sb.toString();
	}

	/**
	 * A non-static inner class, so each instance belongs to an enclosing UserInfoModel. Its faceNo
	 * and voiceNo are separate from the outer fields of the same names.
	 */
	public class User {
		public String id;
		public String userName;
		public String email;
		public String mobile;
		public String gender;
		public String className;
		public String schoolName;
		
		public int testCount;
		public int score;
		public String grade;
		public String faceNo;
		public String path;
		public String voiceNo;
		public String loginName;
		public String im;
	}
}
