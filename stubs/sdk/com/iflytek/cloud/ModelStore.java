// 替身（辅助）：语音/人脸云 SDK 在云端保存的声纹/人脸模型；这里存在应用 files 目录的一个文件里，应用重启后仍在
package com.iflytek.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

final class ModelStore {

	/** 模型文件：键为 "voice.<auth_id>" / "face.<auth_id>"，值为 vid / gid */
	private static final String FILE_NAME = "isv_models.properties";

	private ModelStore() {
	}

	static synchronized String get(Context context, String key) {
		return load(context).getProperty(key);
	}

	/** value 为 null 时删除该模型 */
	static synchronized void put(Context context, String key, String value) {
		Properties models = load(context);
		if (value == null) {
			models.remove(key);
		} else {
			models.setProperty(key, value);
		}
		try (OutputStream out = new FileOutputStream(file(context))) {
			models.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Properties load(Context context) {
		Properties models = new Properties();
		File file = file(context);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				models.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return models;
	}

	private static File file(Context context) {
		return new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
	}
}
