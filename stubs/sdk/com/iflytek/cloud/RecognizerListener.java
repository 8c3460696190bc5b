// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.RecognizerListener（听写会话回调）
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {

	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
