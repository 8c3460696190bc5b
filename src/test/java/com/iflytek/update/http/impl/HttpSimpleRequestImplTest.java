/*
 * Checks how HttpSimpleRequestImpl reports failed GETs. errorOf sends one request, waits until a
 * listener callback has stored a code, and returns that code, so a 400 reply and a refused
 * connection can each be compared with their HttpErrorCode.
 */
package com.iflytek.update.http.impl;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.update.http.interfaces.HttpErrorCode;
import com.iflytek.update.http.interfaces.HttpSimpleRequest;
import com.iflytek.update.http.listener.OnHttpRequestListener;

@RunWith(RobolectricTestRunner.class)
public class HttpSimpleRequestImplTest extends AppTestBase {

	private int errorOf(String url) {
		AtomicInteger code = new AtomicInteger();
		HttpSimpleRequest request = new HttpSimpleRequestImpl(1, 4, null);
		request.setOnHttpRequestListener(new OnHttpRequestListener() {
			@Override
			public void onResult(byte[] data, HttpSimpleRequest r) {
				// A success stores Integer.MAX_VALUE, which ends the wait and matches neither
				// expected error code.
				code.set(Integer.MAX_VALUE);
			}

			@Override
			public void onError(int errorCode, String error, HttpSimpleRequest r) {
				code.set(errorCode);
			}
		});
		request.get(url);
		// Zero means no callback has run yet, so the wait lasts until either callback has stored
		// its value.
		waitFor(() -> code.get() != 0);
		return code.get();
	}

	/** 非 200 应答报 BAD_REQUEST，连不上报 NETWORK_EXCEPTION */
	@Test
	public void failuresReportHttpErrorCodes() {
		// 升级检查只接受 POST，GET 得到 400
		assertEquals(HttpErrorCode.BAD_REQUEST, errorOf(server.url() + "update/get_version.php?version=1"));
		// Nothing normally listens on loopback port 1, so the connection is refused.
		assertEquals(HttpErrorCode.NETWORK_EXCEPTION, errorOf("http://127.0.0.1:1/"));
	}
}
