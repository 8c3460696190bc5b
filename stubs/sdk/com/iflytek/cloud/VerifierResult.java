// 替身：语音/人脸云 SDK 的 com.iflytek.cloud.VerifierResult（声纹会话结果，由结果 JSON 解析）
package com.iflytek.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifierResult {

	public int ret;
	public int err;
	public int suc;
	public int rgn;
	public String vid;
	public double score_raw;
	/** 结果原文（JSON） */
	public String source;

	public VerifierResult(String json) throws JSONException {
		source = json;
		JSONObject object = new JSONObject(json);
		ret = object.optInt("ret");
		err = object.optInt("err");
		suc = object.optInt("suc");
		rgn = object.optInt("rgn");
		vid = object.optString("vid", null);
		score_raw = object.optDouble("score_raw", 0);
	}
}
