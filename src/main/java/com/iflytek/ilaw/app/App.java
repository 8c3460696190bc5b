/*
 * Keeps process-wide login state. onCreate stores the Application for getInstance, which returns
 * null until then. The static UserInfo holds the current user, and instance fields hold the
 * session id and the voice flag.
 */
package com.iflytek.ilaw.app;

import android.app.Application;

import com.iflytek.ilaw.model.UserInfoModel;

/**
 * 应用入口：保存登录会话与当前用户信息
 */
public class App extends Application {

	private static App instance;

	// 当前登录用户
	public static UserInfoModel UserInfo;
	// 登录后服务器返回的会话id
	public String SessionId;
	// 是否修改声纹（先删除历史模型）
	public boolean changeVocal = false;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
