/*
 * Reports whether the active network is connected, using the App instance's ConnectivityManager.
 * No active network gives false, and App must already have been created.
 */
package com.iflytek.ilaw.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.ilaw.app.App;

public class NetworkUtils {

	// 当前是否有可用的网络连接
	public static boolean haveInternet() {
		ConnectivityManager cm = (ConnectivityManager) App.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
