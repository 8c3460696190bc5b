/*
 * Compresses a byte array into zlib form and inflates it back. Each call uses a fresh Deflater or
 * Inflater with a 1024-byte buffer and frees its native state with end() when done.
 */
package com.iflytek.update.util.system;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 版本检查请求与应答的报文编码：zlib 压缩（Deflater 默认参数）与解压
 */
public class Encrypter {

	public static byte[] zip5xEncode(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Because finish() was called first, deflate keeps producing output until all input is
		// flushed; each pass writes only the bytes it actually filled.
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}

	/** 数据不是合法的 zlib 格式时返回空数组 */
	public static byte[] zip5xDecode(byte[] data) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Zero output while the inflater still wants input or a preset dictionary means
				// the data stops short or needs a dictionary; returning here keeps the loop from
				// spinning forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					return new byte[0];
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			return new byte[0];
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
