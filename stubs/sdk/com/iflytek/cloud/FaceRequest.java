// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.FaceRequest（人脸注册 reg 与验证 verify）
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class FaceRequest {

	/** 验证通过时给的分数（应用的登录判定要求人脸分大于约 -35） */
	static final double PASS_SCORE = 80.0;

	private final Context context;
	// 回调都回到主线程
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();

	public FaceRequest(Context context) {
		this.context = context;
	}

	/** key 为 "params" 且 value 为 null 时清空全部参数 */
	public void setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
	}

	/**
	 * sst=reg：由 auth_id 和图片算出 gid，保存为 auth_id 的人脸模型；sst=verify：auth_id 有模型则通过并给出其 gid，
	 * 没有则 onCompleted 错误 10116。没有图片也报错。
	 */
	public void sendRequest(byte[] image, final RequestListener listener) {
		String sst = params.get("sst");
		String authId = params.get("auth_id");
		JSONObject result = new JSONObject();
		SpeechError error = null;
		try {
			if (image == null || image.length == 0) {
				error = new SpeechError(SpeakerVerifier.ERROR_NO_DATA, "没有图片数据");
			} else if (authId == null) {
				error = new SpeechError(SpeakerVerifier.ERROR_INVALID_PARA, "无效的参数");
			} else if ("reg".equals(sst)) {
				CRC32 sum = new CRC32();
				sum.update(authId.getBytes(StandardCharsets.UTF_8));
				sum.update(image);
				// The gid is a CRC32 of auth_id and the image bytes, kept on the device; the SDK
				// registers the face with its cloud service instead.
				String gid = String.format("%08x", sum.getValue());
				ModelStore.put(context, "face." + authId, gid);
				result.put("sst", "reg").put("ret", 0).put("rst", "success").put("gid", gid);
			} else if ("verify".equals(sst)) {
				String gid = ModelStore.get(context, "face." + authId);
				if (gid == null) {
					error = new SpeechError(SpeakerVerifier.ERROR_NO_MODEL, "模型不存在");
				} else {
					// Any image passes with the fixed PASS_SCORE once a model exists, whereas the
					// SDK scores the image against the registered face.
					result.put("sst", "verify").put("ret", 0).put("rst", "success").put("verf", true)
							.put("score", PASS_SCORE).put("gid", gid);
				}
			} else {
				error = new SpeechError(SpeakerVerifier.ERROR_INVALID_PARA, "无效的参数");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final SpeechError completedError = error;
		final byte[] buffer = error == null ? result.toString().getBytes(StandardCharsets.UTF_8) : null;
		handler.post(new Runnable() {
			public void run() {
				if (buffer != null) {
					listener.onBufferReceived(buffer);
				}
				listener.onCompleted(completedError);
			}
		});
	}

	/** 取消请求：尚未送出的回调不再送出 */
	public void cancel() {
		handler.removeCallbacksAndMessages(null);
	}
}
