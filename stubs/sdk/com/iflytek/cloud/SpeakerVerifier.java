// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.SpeakerVerifier（声纹密码、声纹训练与验证、模型删除）
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

public class SpeakerVerifier {

	/** 模型不存在 */
	static final int ERROR_NO_MODEL = 10116;
	/** 没有收到音频 / 图片 */
	static final int ERROR_NO_DATA = 10118;
	/** 参数不对 */
	static final int ERROR_INVALID_PARA = 10106;
	/** 验证通过时给的分数（应用的登录判定要求 score_raw 大于约 0.77，且与人脸分合起来够高） */
	static final double PASS_SCORE = 3.0;
	private static final int DEFAULT_RGN = 5;

	private final Context context;
	// 回调都回到主线程
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();
	private final Random random = new Random();

	// 当前会话，null 表示没有会话
	private VerifierListener listener;
	private String sst;
	private String authId;
	private int rgn;
	private int suc;
	private int roundBytes;
	private int lastVolume;
	private CRC32 audioSum;

	private SpeakerVerifier(Context context) {
		this.context = context;
	}

	public static SpeakerVerifier createVerifier(Context context, final InitListener listener) {
		SpeakerVerifier verifier = new SpeakerVerifier(context);
		if (listener != null) {
			// Initialization always reports code 0, success; the SDK reports an error code when
			// its engine cannot start.
			verifier.handler.post(new Runnable() {
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return verifier;
	}

	/** key 为 "params" 且 value 为 null 时清空全部参数 */
	public synchronized void setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
	}

	/** 生成 length 位随机数字 */
	public String generatePassword(int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(random.nextInt(10));
		}
		return builder.toString();
	}

	/** 返回 {"num_pwd":[...]}，rgn 个 8 位数字密码 */
	public synchronized void getPasswordList(final SpeechListener listener) {
		JSONArray array = new JSONArray();
		// The passwords are random digits made on the device; the SDK fetches them from its
		// service.
		for (int i = 0; i < rgnParameter(); i++) {
			array.put(generatePassword(8));
		}
		final byte[] buffer;
		try {
			buffer = new JSONObject().put("num_pwd", array).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onBufferReceived(buffer);
				listener.onCompleted(null);
			}
		});
	}

	/** 只支持 "del"：删除 authId 的声纹模型 */
	public synchronized void sendRequest(String cmd, String authId, final SpeechListener listener) {
		final SpeechError error;
		if ("del".equals(cmd) && authId != null) {
			ModelStore.put(context, "voice." + authId, null);
			error = null;
		} else {
			error = new SpeechError(ERROR_INVALID_PARA, "无效的参数");
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onCompleted(error);
			}
		});
	}

	/** 按参数 sst（train/verify）和 auth_id 开始会话；音频由 writeAudio 写入 */
	public synchronized void startListening(VerifierListener listener) {
		this.listener = listener;
		sst = params.get("sst");
		authId = params.get("auth_id");
		rgn = rgnParameter();
		suc = 0;
		audioSum = new CRC32();
		startRound();
		if (authId == null || !("train".equals(sst) || "verify".equals(sst))) {
			fail(ERROR_INVALID_PARA, "无效的参数");
		} else if ("verify".equals(sst) && ModelStore.get(context, "voice." + authId) == null) {
			fail(ERROR_NO_MODEL, "模型不存在");
		} else if ("train".equals(sst)) {
			audioSum.update(authId.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** 写入 16 位 PCM；第一段音频报告开始说话，音量变化时报告音量（0-30） */
	public synchronized void writeAudio(byte[] buffer, int offset, int length) {
		if (listener == null || length <= 0) {
			return;
		}
		final VerifierListener l = listener;
		if (roundBytes == 0) {
			handler.post(new Runnable() {
				public void run() {
					l.onBeginOfSpeech();
				}
			});
		}
		roundBytes += length;
		if ("train".equals(sst)) {
			audioSum.update(buffer, offset, length);
		}
		long sum = 0;
		int samples = length / 2;
		for (int i = 0; i < samples; i++) {
			int index = offset + i * 2;
			sum += Math.abs((short) ((buffer[index] & 0xff) | (buffer[index + 1] << 8)));
		}
		final int volume = samples == 0 ? 0 : (int) Math.min(30, sum / samples / 1000);
		if (volume != lastVolume) {
			lastVolume = volume;
			handler.post(new Runnable() {
				public void run() {
					l.onVolumeChanged(volume);
				}
			});
		}
	}

	/**
	 * 结束一轮：没有音频则报错并结束会话。train 每轮有效训练 suc 加一，满 rgn 轮时保存模型（vid）并结束会话；
	 * verify 给出结果并结束会话。
	 */
	public synchronized void stopListening() {
		if (listener == null) {
			return;
		}
		if (roundBytes == 0) {
			fail(ERROR_NO_DATA, "您好像没有说话哦");
			return;
		}
		final VerifierListener l = listener;
		JSONObject result = new JSONObject();
		try {
			result.put("sst", sst).put("ret", 0).put("err", 0);
			if ("train".equals(sst)) {
				suc++;
				result.put("suc", suc).put("rgn", rgn);
				if (suc == rgn) {
					// The vid is a CRC32 of auth_id and all of the training audio, not a
					// voiceprint model built by the SDK's service.
					String vid = String.format("%08x", audioSum.getValue());
					ModelStore.put(context, "voice." + authId, vid);
					result.put("vid", vid);
					listener = null;
				}
				startRound();
			} else {
				// Verification always passes with the fixed PASS_SCORE once a model exists, and
				// the audio is never compared with that model as it is in the SDK.
				result.put("vid", ModelStore.get(context, "voice." + authId)).put("score_raw", PASS_SCORE);
				listener = null;
			}
			final VerifierResult verifierResult = new VerifierResult(result.toString());
			handler.post(new Runnable() {
				public void run() {
					l.onEndOfSpeech();
					l.onResult(verifierResult);
				}
			});
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 结束会话，尚未送出的回调也不再送出 */
	public synchronized void cancel(boolean isCancelByUser) {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	public synchronized void destroy() {
		cancel(false);
		params.clear();
	}

	private int rgnParameter() {
		String value = params.get("rgn");
		return value == null ? DEFAULT_RGN : Integer.parseInt(value);
	}

	private void startRound() {
		roundBytes = 0;
		lastVolume = 0;
	}

	private void fail(int code, String description) {
		final VerifierListener l = listener;
		final SpeechError error = new SpeechError(code, description);
		listener = null;
		handler.post(new Runnable() {
			public void run() {
				l.onError(error);
			}
		});
	}
}
