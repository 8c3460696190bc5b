/*
 * A plain holder for the result of a version check: the update type, a download link, the offered
 * version name and code, and summary and detail text. It does no validation, and each field stays
 * null until its setter is called.
 */
package com.iflytek.update.business.entity;

/**
 * 更新信息类<br>
 *
 */
public class UpdateInfo {
	private UpdateType mUpdateType;
	private String mUpdateInfo;
	private String mDownloadUrl;
	private String mUpdateVersion;
	private String mUpdateDetail;
	/**
	 * Stored as text, matching the string form in which AppConfig keeps the running version code.
	 */
	private String mUpdateVersionCode;

	
	public UpdateType getUpdateType() {
		return mUpdateType;
	}

	public void setUpdateType(UpdateType mUpdateType) {
		this.mUpdateType = mUpdateType;
	}

	public String getUpdateInfo() {
		return mUpdateInfo;
	}

	public void setUpdateInfo(String mUpdateInfo) {
		this.mUpdateInfo = mUpdateInfo;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public void setDownloadUrl(String mDownloadUrl) {
		this.mDownloadUrl = mDownloadUrl;
	}

	public String getUpdateVersion() {
		return mUpdateVersion;
	}

	public void setUpdateVersion(String mUpdateVersion) {
		this.mUpdateVersion = mUpdateVersion;
	}

	public String getUpdateDetail() {
		return mUpdateDetail;
	}

	public void setUpdateDetail(String mUpdateDetail) {
		this.mUpdateDetail = mUpdateDetail;
	}

	public String getUpdateVersionCode() {
		return mUpdateVersionCode;
	}

	public void setUpdateVersionCode(String mUpdateVersionCode) {
		this.mUpdateVersionCode = mUpdateVersionCode;
	}

}
