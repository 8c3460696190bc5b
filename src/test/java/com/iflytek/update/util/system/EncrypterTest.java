/*
 * Checks that Encrypter's zip5x pair is plain zlib deflate. Its own output round-trips, a stream
 * from DeflaterOutputStream decodes, and input that is not zlib decodes to an empty array. An
 * encoded update request posted to server.url() also gets an encoded reply whose needupdate is
 * "1".
 */
package com.iflytek.update.util.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.update.http.impl.HttpSimpleRequestImpl;
import com.iflytek.update.http.interfaces.HttpSimpleRequest;
import com.iflytek.update.http.listener.OnHttpRequestListener;

@RunWith(RobolectricTestRunner.class)
public class EncrypterTest extends AppTestBase {

	/** 编码为 zlib deflate：自身往返、解开标准 DeflaterOutputStream 的数据、与升级服务器互通；非 zlib 数据解出空数组 */
	@Test
	public void zlibRoundTripMatchesTheUpdateServer() throws Exception {
		byte[] plain = "{\"header\":{\"versioncode\":\"1\",\"appid\":\"ilaw\"}}".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(plain, Encrypter.zip5xDecode(Encrypter.zip5xEncode(plain)));
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources finishes the deflate data, so toByteArray below
		// returns a complete zlib stream.
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
			out.write(plain);
		}
		assertArrayEquals(plain, Encrypter.zip5xDecode(packed.toByteArray()));
		// Bytes that are not a zlib stream give an empty array rather than an exception.
		assertEquals(0, Encrypter.zip5xDecode("plain text".getBytes(StandardCharsets.UTF_8)).length);

		AtomicReference<byte[]> reply = new AtomicReference<byte[]>();
		HttpSimpleRequest request = new HttpSimpleRequestImpl(7, 4, null);
		request.setOnHttpRequestListener(new OnHttpRequestListener() {
			@Override
			public void onResult(byte[] data, HttpSimpleRequest r) {
				reply.set(data);
			}

			@Override
			public void onError(int errorCode, String error, HttpSimpleRequest r) {
				// A failed request still ends the wait, so the test fails on the checks below
				// instead of hanging.
				reply.set(new byte[0]);
			}
		});
		// The version check accepts only a POST with version=1 in the query and a deflated body,
		// so the encoded JSON is sent as the request body.
		request.post(server.url() + "update/get_version.php?version=1", Encrypter.zip5xEncode(plain));
		waitFor(() -> reply.get() != null);
		JSONObject json = new JSONObject(new String(Encrypter.zip5xDecode(reply.get()), StandardCharsets.UTF_8));
		assertEquals("1", json.getString("needupdate"));
	}
}
