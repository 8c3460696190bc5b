/*
 * File helpers. readDataStr reads a whole file into a String and returns null if the file is
 * absent or a read fails. savePicToLocal writes JPEG bytes into the picture directory under
 * Config's SD path and reports success as a boolean. Both close their streams in finally and log
 * IO errors instead of throwing them.
 */
package com.iflytek.ilaw.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	// 读取文本文件内容，文件不存在或读取失败时返回null
	public static String readDataStr(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decodes with the platform default charset; an existing empty file gives "" rather
			// than null.
			return out.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 图片保存到图片目录，文件名为name.jpg
	public static boolean savePicToLocal(Context context, String name, byte[] data) {
		File dir = new File(Config.SD_PATH + Config.FILE_SEPARATOR + Config.PIC_FILE);
		if (!dir.exists()) {
			// If the directory cannot be created, the stream below throws and the method returns
			// false; an existing file with the same name is overwritten.
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name + ".jpg"));
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
