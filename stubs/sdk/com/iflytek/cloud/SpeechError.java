// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.SpeechError（错误码和描述）
package com.iflytek.cloud;

public class SpeechError {

	private final int code;
	private final String description;

	public SpeechError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getErrorCode() {
		return code;
	}

	/** 错误描述，withCode 为 true 时附上错误码 */
	public String getPlainDescription(boolean withCode) {
		return withCode ? description + "(错误码:" + code + ")" : description;
	}
}
