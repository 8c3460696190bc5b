/*
 * Entry point for checking for an app update and presenting the result. A single shared instance
 * sets the app id on AppConfig, then holds a UserManager for the server call and a
 * DownloadController for existing download tasks. checkVersion cancels the current request,
 * installs either the caller's listener or the built-in one, starts a request and records its id
 * and display type. The built-in listener reacts only to the result whose id matches the latest
 * check. On success it calls showDownloadInfo, which posts a notification or opens
 * DownloadInfoActivity unless a download for that URL is running.
 */
package com.iflytek.update.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.update.business.blc.UserManager;
import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.entity.UpdateInfo;
import com.iflytek.update.business.entity.UpdateType;
import com.iflytek.update.business.impl.DownloadController;
import com.iflytek.update.business.impl.DownloadInfoActivity;
import com.iflytek.update.business.listener.UpdateListener;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.download.DownloadStatus;
import com.iflytek.update.http.interfaces.HttpErrorCode;
import com.iflytek.update.util.log.Logging;
import com.iflytek.update.util.system.ResouceController;

public class UpdateManager{

	/**
	 * Created on the first getManager call; later calls return it and ignore their arguments.
	 */
	private static UpdateManager mInstance = null;

	private Context mContext = null;
	
	private DownloadController mDownLoaderControl = null;

	private UserManager mBlc;

	private UpdateManager(Context ctx, String appid) {
		mContext = ctx;

		AppConfig cfg = AppConfig.getAppConfig(ctx);
		cfg.setAppId(appid);

		// Created without a listener; checkVersion sets one before each request, and an existing
		// UserManager instance ignores these arguments.
		mBlc = UserManager.getManager(null, cfg, AppConfig.BaseURL);

		mDownLoaderControl = DownloadController.getController(ctx);
	}

	/**
	 * 获取UpdateManager实例
	 * 
	 * @param context
	 *            上下文实例
	 * @param appid
	 *            应用ID
	 * @return 返回UpdateManager实例
	 */
	public static UpdateManager getManager(Context context, String appid) {
		if (mInstance == null) {
			mInstance = new UpdateManager(context, appid);
		}
		return mInstance;
	}

	public UserManager getUserManager() {
		return mBlc;
	}

	// 版本检查接口
	public long checkVersion(Context context, int type, UpdateListener lisener) {

		mType = type;
		// Cancelling first removes the previous request from UserManager's pending map, so its
		// late result is not delivered.
		mBlc.cancel();
		if (lisener == null) {
			// With no caller listener, the built-in one shows the result using the type stored in
			// mType.
			mBlc.setListener(versionCheckListener);
		} else {
			mBlc.setListener(lisener);
		}

		// The 1 is sent as the isAuto request field; the returned id is what the built-in listener
		// matches against.
		mCheckVersionId = mBlc.checkVersion(1);

		return mCheckVersionId;
	}

	public void showDownloadInfo(Context context, UpdateInfo updateinfo, int type) {
        if (context == null) {
            Logging.d(AppConfig.TAG, "context is null");
            return;
        }

        try {
    		// 取回来的 版本信息
    		String title = updateinfo.getUpdateInfo();
    		String content = updateinfo.getUpdateDetail();
    		String url = updateinfo.getDownloadUrl();
    		// Nothing is shown when there is no download URL or the server reported that no update
    		// is needed.
    		if(TextUtils.isEmpty(url) || updateinfo.getUpdateType() == UpdateType.NoNeed) {
    			Logging.d(AppConfig.TAG, "update version url is null or noneed update");
    			return;
    		}

            // 如果任务单已经存在且已完成，则不弹出对话框
            DownloadInfo tempInfo = mDownLoaderControl.queryDownloadTask(url);
            // The dialog or notification is skipped only while a task for the same URL is running;
            // a missing task, or one with any other status, still shows it.
            if(tempInfo == null || tempInfo.getStatus() != DownloadStatus.STATUS_RUNNING) {
                Logging.d(AppConfig.TAG, "version check title:" + title + "------content:" + content + "------url:" +
                        url + "------");

                // The extras carry the title, detail text and URL to DownloadInfoActivity and ask
                // it to show its alert.
                Intent intent = new Intent(context, DownloadInfoActivity.class);
                intent.putExtra("IS_SHOW_ALERT_FLAG", true);
                intent.putExtra("update_title", title);
                intent.putExtra("update_content", content);
                intent.putExtra("update_url", url);
                // Type 1 posts a notification whose tap opens the same activity; any other type
                // starts the activity at once.
                if(type == 1) {
                	//进入通知栏的
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  

                    Notification n = new Notification();  
                    n.tickerText = title;
                    n.icon = ResouceController.getController(context)
							.getDrawable("icon");
                    // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take these new
                    // extras.
                    PendingIntent pd = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    n.setLatestEventInfo(context, title , content, pd);
                    // A fixed notification id, so a newer update notice replaces the previous one.
                    notificationManager.notify(11034, n);
                } else {
                    context.startActivity(intent);
                }
            }

		} catch (Exception e) {
			// Any exception in this block, such as from a null updateinfo, is only logged.
			Logging.d(AppConfig.TAG,"UpdateVersionListener---" + e.toString());
		}		
	}

	/**
	 * Id of the latest check; the built-in listener ignores results carrying any other id.
	 */
	private long mCheckVersionId = 0;
	/**
	 * Display type for the built-in listener; until checkVersion sets it, it is 2, which is not 1,
	 * so the activity is started directly.
	 */
	private int mType = 2;

	private UpdateListener versionCheckListener = new UpdateListener() {
		@Override
		public void onResult(int code, UpdateInfo result, long id, int type) {

			// Matching the id drops results from older checks that still arrive.
			if (id == mCheckVersionId) {
				if (null != result && (result instanceof UpdateInfo)
						&& code == HttpErrorCode.OK) {
					showDownloadInfo(mContext, result, mType);
				}
			} else {
				Logging.d(AppConfig.TAG,"On result null code=" + code + " " + result);
			}
		}

	};
}
