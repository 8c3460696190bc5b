/*
 * Parses a JSON reply into public fields. Each key is read only when present, so absent keys keep
 * Java defaults (null, false, 0.0, 0). A malformed text or a value that can't be converted throws
 * JSONException, which is caught and printed, leaving any fields already read in place.
 */
package com.iflytek.ilaw.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceResult {
	public String sst;// 会话结果
	public String gid;
	public String sid;//服务器生成的会话id
	public String rst;
	public boolean verf;
	public double score;
	public String uid;
	public int ret;

	public FaceResult(String text) {
		try {
			JSONObject object = new JSONObject(text);
			if (object.has("sst"))
				sst = object.getString("sst");
			if (object.has("gid"))
				gid = object.getString("gid");
			if (object.has("sid"))
				sid = object.getString("sid");
			if (object.has("rst"))
				rst = object.getString("rst");
			if (object.has("verf"))
				verf = object.getBoolean("verf");
			if (object.has("score"))
				score = object.getDouble("score");
			if (object.has("uid"))
				uid = object.getString("uid");
			if (object.has("ret"))
				ret = object.getInt("ret");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
