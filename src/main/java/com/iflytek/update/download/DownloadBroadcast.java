/*
 * Turns download tasks into Android broadcast Intents, one action per lifecycle event, with the
 * task's fields put as extras under the keys in DownloadConstants. sendBroadcast takes a list and
 * picks a sender by each task's status. The stopped, removed, started, all-removed and all-stopped
 * broadcasts are sent only by direct calls. Every sender builds a fresh Intent and sends it
 * through the one Context stored at construction, and no sender keeps any other state between
 * calls.
 */
package com.iflytek.update.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * 发送广播的处理类
 *
 */
public class DownloadBroadcast {

	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public DownloadBroadcast(Context context){
		// The context is stored as given without a null check, so a null context surfaces as a
		// NullPointerException at the first send rather than here.
		mContext = context;
	}

	/**
	 * 发送任务广播
	 * @param objects 任务列表
	 */
	public void sendBroadcast(ArrayList<DownloadInfo> objects){

		// A null list throws NullPointerException. An empty list sends nothing. Tasks are
		// broadcast one by one in list order.
		for(DownloadInfo object : objects){

			// Only waiting (0), pending (1), running (2), finished (3) and error (5) map to a
			// sender. STATUS_STOPPED (4), STATUS_UNKNOWN (-1) and any other value fall to default
			// and send nothing, so stopped tasks need sendStoppedBroadcast called directly.
			switch (object.getStatus()) {
			case DownloadStatus.STATUS_WAITING :
				sendWaitingBroadcast(object);
				break;

			case DownloadStatus.STATUS_PENDDING :
				sendPenddingBroadcast(object);
				break;

			case DownloadStatus.STATUS_RUNNING :
				sendRunningBroadcast(object);
				break;

			case DownloadStatus.STATUS_FINISHED:
				sendFinishedBroadcast(object);
				break;

			case DownloadStatus.STATUS_ERROR :
				sendErrorBroadcast(object);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 发送等待广播
	 * @param object
	 */
	public void sendWaitingBroadcast(DownloadInfo object){

		// Carries id, url, type, status, file path and visibility, but no byte counts or error
		// code.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_WAITING);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_TYPE, 				object.getType());
		intent.putExtra(DownloadConstants.EXTRA_STATUS,				object.getStatus());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());
		intent.putExtra(DownloadConstants.EXTRA_VISIBILITY, 		object.isVisibility());

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送排队广播
	 * @param object
	 */
	public void sendPenddingBroadcast(DownloadInfo object){

		// Same six extras as the waiting broadcast; only the action string differs.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_PENDDING);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_TYPE, 				object.getType());
		intent.putExtra(DownloadConstants.EXTRA_STATUS,				object.getStatus());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());
		intent.putExtra(DownloadConstants.EXTRA_VISIBILITY, 		object.isVisibility());

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送出错广播
	 * @param object
	 */
	public void sendErrorBroadcast(DownloadInfo object){

		// The richest task broadcast: besides the common fields it adds the error code, both byte
		// counts and the range flag.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_ERROR);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_TYPE, 				object.getType());
		intent.putExtra(DownloadConstants.EXTRA_STATUS,				object.getStatus());
		intent.putExtra(DownloadConstants.EXTRA_ERROR_CODE, 		object.getErrorCode());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());
		intent.putExtra(DownloadConstants.EXTRA_TOTAL_LENGTH, 		object.getTotleBytes());
		intent.putExtra(DownloadConstants.EXTRA_CURRENT_LENGTH, 	object.getCurrentBytes());
		intent.putExtra(DownloadConstants.EXTRA_VISIBILITY, 		object.isVisibility());
		// Reads the protected field directly rather than calling isRange(); both give the same
		// value.
		intent.putExtra(DownloadConstants.EXTRA_RANGE, 				object.mRange);

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送出错广播
	 * @param errorCode 错误代码
	 * @param id	任务 ID
	 */
	public void sendErrorBroadcast(int errorCode, long id){

		// Only id and error code are set, so a receiver reading url or status gets
		// getStringExtra's null or whatever default it passes to getIntExtra.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_ERROR);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				id);
		intent.putExtra(DownloadConstants.EXTRA_ERROR_CODE, 		errorCode);

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送出错广播
	 * @param errorCode	错误代码
	 * @param url		地址
	 */
	public void sendErrorBroadcast(int errorCode, String url){

		// The variant for a failure known only by its URL; it carries no id, so a receiver's
		// getLongExtra for the id returns its own default.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_ERROR);

		intent.putExtra(DownloadConstants.EXTRA_URL, 				url);
		intent.putExtra(DownloadConstants.EXTRA_ERROR_CODE, 		errorCode);

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送下载中广播
	 * @param object 下载条目
	 */
	public void sendRunningBroadcast(DownloadInfo object){

		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_RUNNING);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_TYPE, 				object.getType());
		intent.putExtra(DownloadConstants.EXTRA_STATUS,				object.getStatus());
		// Percent comes from mPercent, which DownloadInfo's copy constructor does not copy, so a
		// copied task reports 0 until setPercent is called.
		intent.putExtra(DownloadConstants.EXTRA_DOWNLOAD_PERCENT,	object.getPercent());
		intent.putExtra(DownloadConstants.EXTRA_TOTAL_LENGTH, 		object.getTotleBytes());
		intent.putExtra(DownloadConstants.EXTRA_CURRENT_LENGTH, 	object.getCurrentBytes());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());
		intent.putExtra(DownloadConstants.EXTRA_VISIBILITY, 		object.isVisibility());

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送完成广播
	 * @param object 下载条目
	 */
	public void sendFinishedBroadcast(DownloadInfo object){

		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_FINISHED);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_TYPE, 				object.getType());
		// Only the finished broadcast carries the redirect URL; its extra key is
		// "additional_info", the value of EXTRA_REDIRECT_URL.
		intent.putExtra(DownloadConstants.EXTRA_REDIRECT_URL, 		object.getRedirectUrl());
		intent.putExtra(DownloadConstants.EXTRA_STATUS,				object.getStatus());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());
		intent.putExtra(DownloadConstants.EXTRA_VISIBILITY, 		object.isVisibility());

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送停止广播
	 * @param object 下载条目
	 */
	public void sendStoppedBroadcast(DownloadInfo object){

		// Unlike waiting and pending, it reports both byte counts, so a receiver can see how far
		// the task got before stopping.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_STOPPED);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_TYPE, 				object.getType());
		intent.putExtra(DownloadConstants.EXTRA_STATUS,				object.getStatus());
		intent.putExtra(DownloadConstants.EXTRA_TOTAL_LENGTH, 		object.getTotleBytes());
		intent.putExtra(DownloadConstants.EXTRA_CURRENT_LENGTH, 	object.getCurrentBytes());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());
		intent.putExtra(DownloadConstants.EXTRA_VISIBILITY, 		object.isVisibility());

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送移除广播
	 * @param object 下载条目
	 */
	public void sendRemovedBroadcast(DownloadInfo object){

		// Sends no status, visibility or byte counts, only the fields needed to identify the task
		// and its file.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_REMOVED);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_TYPE, 				object.getType());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送开始下载广播
	 * @param object 下载条目
	 */
	public void sendStartedBroadcast(DownloadInfo object){

		// Carries the same six fields as the waiting broadcast, set in a different order.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_STARTED);

		intent.putExtra(DownloadConstants.EXTRA_ID, 				object.getId());
		intent.putExtra(DownloadConstants.EXTRA_URL, 				object.getUrl());
		intent.putExtra(DownloadConstants.EXTRA_FILE_PATH, 			object.getFilePath());
		intent.putExtra(DownloadConstants.EXTRA_STATUS,				object.getStatus());
		intent.putExtra(DownloadConstants.EXTRA_TYPE,				object.getType());
		intent.putExtra(DownloadConstants.EXTRA_VISIBILITY, 		object.isVisibility());

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送全部移除广播
	 */
	public void sendAllRemovedBroadcast(){

		// Carries no extras, so it names no task.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_ALLREMOVED);

		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送全部停止广播
	 */
	public void sendAllStoppedBroadcast(){

		// Like the all-removed broadcast, it has an action only and no extras.
		Intent intent = new Intent();
		intent.setAction(DownloadConstants.ACTION_DOWNLOAD_ALLSTOPPED);

		mContext.sendBroadcast(intent);
	}

}
