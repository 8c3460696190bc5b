package com.iflytek.update.util.system;

import android.text.TextUtils;

import java.io.File;

/**
 * 文件夹检查
 */
public class FileManager {

	/**
	 * 检查文件夹是否存在，不存在则创建
	 * 
	 * @param type
	 *            下载类型
	 * @param path
	 *            文件夹路径
	 * @return 文件夹存在或创建成功时为true
	 */
	public static boolean checkFolderExist(int type, String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
