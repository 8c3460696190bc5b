// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.RecognizerResult（一段听写结果；应用只把它原样转交）
package com.iflytek.cloud;

public class RecognizerResult {
}
