// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.InitListener（引擎初始化回调）
package com.iflytek.cloud;

public interface InitListener {

	void onInit(int code);
}
