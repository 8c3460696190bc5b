// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.SpeechListener（请求结果回调）
package com.iflytek.cloud;

import android.os.Bundle;

public interface SpeechListener {

	void onEvent(int eventType, Bundle params);

	void onBufferReceived(byte[] buffer);

	void onCompleted(SpeechError error);
}
