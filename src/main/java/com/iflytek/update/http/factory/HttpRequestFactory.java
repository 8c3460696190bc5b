/*
 * Static factory methods that return an HttpSimpleRequestImpl or an HttpDownloadImpl behind the
 * HttpSimpleRequest and HttpDownload interface types. Each overload passes type and context, plus
 * an id when one is given, straight to the matching constructor.
 */
package com.iflytek.update.http.factory;

import android.content.Context;

import com.iflytek.update.http.impl.HttpDownloadImpl;
import com.iflytek.update.http.impl.HttpSimpleRequestImpl;
import com.iflytek.update.http.interfaces.HttpDownload;
import com.iflytek.update.http.interfaces.HttpSimpleRequest;

public class HttpRequestFactory {

	public static HttpSimpleRequest newSimpleRequestInstance(
			int type, Context context) {
		return new HttpSimpleRequestImpl(type, context);
	}

	// gzipEncoding is accepted but not passed on
	public static HttpSimpleRequest newSimpleRequestInstance(
			int type, boolean gzipEncoding, Context context) {
		return new HttpSimpleRequestImpl(type, context);
	}

	/**
	 * The id overloads pass id through unchanged; its meaning is left to the implementation class.
	 */
	public static HttpSimpleRequest newSimpleRequestInstance(
			long id, int type, Context context) {
		return new HttpSimpleRequestImpl(id, type, context);
	}

	// gzipEncoding is accepted but not passed on
	public static HttpSimpleRequest newSimpleRequestInstance(
			long id, int type, boolean gzipEncoding, Context context) {
		return new HttpSimpleRequestImpl(id, type, context);
	}

	public static HttpDownload newDownloadRequestInstance(
			int type, Context context) {
		return new HttpDownloadImpl(type, context);
	}

	public static HttpDownload newDownloadRequestInstance(
			long id, int type, Context context) {
		return new HttpDownloadImpl(id, type, context);
	}

}
