// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.ui.RecognizerDialogListener（听写对话框的调用方回调）
package com.iflytek.cloud.ui;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

public interface RecognizerDialogListener {

	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);
}
