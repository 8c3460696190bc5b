// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.VerifierListener（声纹会话回调）
package com.iflytek.cloud;

import android.os.Bundle;

public interface VerifierListener {

	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(VerifierResult result);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
