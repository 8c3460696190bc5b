// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.RecognizerResult（一段听写结果）
package com.iflytek.cloud;

public class RecognizerResult {

	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
