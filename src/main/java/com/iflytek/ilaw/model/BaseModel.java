/*
 * Parses a JSON string into an instance of the given class, using a fresh Gson for each call.
 */
package com.iflytek.ilaw.model;

import com.google.gson.Gson;

public class BaseModel {

	public static <T> T fromJson(String json, Class<T> classOfT) {
		return new Gson().fromJson(json, classOfT);
	}
}
