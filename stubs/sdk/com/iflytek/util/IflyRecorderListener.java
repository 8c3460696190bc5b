// 替身：录音库的 com.iflytek.util.IflyRecorderListener（录到的 PCM 数据回调，在录音线程上调用）
package com.iflytek.util;

public interface IflyRecorderListener {

	void OnReceiveBytes(byte[] bytes, int length);
}
