/*
 * Serializable account holding the username, gid and vid identifiers, a face bitmap, login and
 * registration flags, downloaded opponents, challenge history and a super-user flag. The bitmap,
 * login flag and opponent list are transient, so a deserialized User has them null or false, while
 * registration, history and the super-user flag are restored. Challenge records are kept newest
 * first.
 */
package com.iflytek.ilaw.entity;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String gid;
	private String vid;
	private transient Bitmap facePic;

	private transient boolean isLogined;
	private boolean isRegistered;
	private transient ArrayList<Opponent> downLoadOppos;
	/**
	 * Starts empty for a new User; after deserialization it holds the stored list, each record
	 * with its Opponent, so ChallengeRecord and Opponent must stay Serializable.
	 */
	private ArrayList<ChallengeRecord> challengeRecords = new ArrayList<ChallengeRecord>();

	private boolean isSuperUser = false;

	public User() {
	}

	public User(String username, String gid, String vid, Bitmap facePic) {
		super();
		this.username = username;
		this.gid = gid;
		this.vid = vid;
		this.facePic = facePic;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Builds a new value on each call by appending the current time in milliseconds to the
	 * username, e.g. username u at 12345 ms gives u12345.
	 */
	public String getRid() {
		return username + System.currentTimeMillis();
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getGid() {
		return gid;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public Bitmap getFacePic() {
		return facePic;
	}

	/**
	 * A different previous bitmap is recycled first, so a Bitmap obtained earlier from getFacePic
	 * must not be drawn afterwards. null clears the picture.
	 */
	public void setFacePic(Bitmap facePic) {
		// Compared against the stored bitmap, so passing back the object getFacePic returned skips
		// recycling.
		if (this.facePic != null && this.facePic != facePic) {
			this.facePic.recycle();
		}

		this.facePic = facePic == null ? null : Bitmap.createBitmap(facePic);
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void setLogined(boolean logined) {
		isLogined = logined;
	}

	public ArrayList<Opponent> getDownLoadOppos() {
		return downLoadOppos;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	public void setDownLoadOppos(ArrayList<Opponent> downLoadOppos) {
		this.downLoadOppos = downLoadOppos;
	}

	public ArrayList<ChallengeRecord> getChallengeRecords() {
		return challengeRecords;
	}

	public void setChallengeRecords(ArrayList<ChallengeRecord> challengeRecords) {
		this.challengeRecords = challengeRecords;
	}

	/**
	 * Inserts at index 0, so index 0 always holds the latest challenge.
	 */
	public void addChallengeRecord(ChallengeRecord challengeRecord) {
		challengeRecords.add(0, challengeRecord);
	}
	
	public boolean isSuperUser() {
		return isSuperUser;
	}
	
	public void setSuperUser(boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}
}
