/*
 * Runs a started Android service that queues, limits and tracks HTTP file downloads. Commands
 * arrive as intent extras in onStart and become handler messages, which run one at a time on a
 * dedicated HandlerThread. The HttpDownload listener callbacks are posted to that same thread, so
 * the task maps and the database are updated there during normal operation. Each task moves
 * between a waiting map, a running map where it is paired with its HttpDownload, and a row in
 * DownloadTaskDatabase. Every status change is broadcast and, for visible tasks, shown in a
 * notification. After each handled message the service checks whether nothing is queued, running
 * or waiting; if so, it stops itself and closes the database.
 */
package com.iflytek.update.business.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.entity.IflyDownloadConstants;
import com.iflytek.update.download.DownloadBroadcast;
import com.iflytek.update.download.DownloadConstants;
import com.iflytek.update.download.DownloadErrorCode;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.download.DownloadStatus;
import com.iflytek.update.download.DownloadTaskDatabase;
import com.iflytek.update.http.factory.HttpRequestFactory;
import com.iflytek.update.http.interfaces.HttpDownload;
import com.iflytek.update.http.listener.OnHttpDownloadListener;
import com.iflytek.update.notification.DownloadNotification;
import com.iflytek.update.util.log.Logging;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadService extends Service implements OnHttpDownloadListener {
	static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Codes 0x01 to 0x04 carry the HttpDownload callbacks from the listener methods to the handler
	 * thread. They only need to be distinct within DownloadHandler.handleMessage.
	 */
	private static final int MSG_DOWNLOAD_START = 0x01;
	private static final int MSG_DOWNLOAD_ERROR = 0x02;
	private static final int MSG_DOWNLOAD_FINISH = 0x03;
	private static final int MSG_DOWNLOAD_PROGRESS = 0x04;

	/**
	 * Codes from 0x0B onward carry commands parsed from start intents, one per action handled in
	 * parseDownloadInfoFromIntent.
	 */
	private static final int MSG_ADD_TASK = 0x0B;
	private static final int MSG_CHANGE_ALL_VISIBILITY = 0x0C;
	private static final int MSG_CHANGE_VISIBILITY = 0x0D;
	private static final int MSG_REMOVE_TASK = 0x0E;
	private static final int MSG_RESTART_TASK = 0x0F;
	private static final int MSG_RESUME_TASK = 0x10;
	private static final int MSG_STOP_TASK = 0x11;
	private static final int MSG_RESTART_ALL_TASK = 0x12;
	private static final int MSG_RESUME_ALL_TASK = 0x13;
	private static final int MSG_REMOVE_ALL_TASK = 0x14;
	private static final int MSG_CHANGE_VIEW = 0x15;

	// 更新任务队列
	private static final int MSG_UPDATE_TASKS = 0x16;

	private static final int MSG_CANCEL_ALL_NOTIFICATION = 0x17;

	private static final int MSG_STOP_ALL_TASK = 0x18;

	/**
	 * Tasks that currently own an HttpDownload, keyed by database id. A key here counts toward the
	 * limits in checkCanStartDownload and lets that task's callbacks be applied.
	 */
	private HashMap<Long, DownloadItem> mRunningDownloadTasks;
	/**
	 * Tasks held back by those limits, keyed by database id. checkWaitingTask offers them a slot
	 * whenever a running task stops, fails, finishes or is removed.
	 */
	private HashMap<Long, DownloadInfo> mWaitingDownloadTasks;
	private DownloadBroadcast mDownloadBroadcast;

	private DownloadManager mDownloadManager;

	/**
	 * Binding is refused, so clients can only drive the service with startService intents handled
	 * in onStart.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Cannot bind to Download Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mPostprocessor = new DownloadPostprocessor(this);

		// Creates the worker thread whose looper runs every DownloadHandler message; the second
		// argument is passed as the thread priority.
		mDownloadHandlerThread = new HandlerThread("Download Handler Thread", 11);

		if (mDownloadHandlerThread == null) {
			Logging.d(TAG, "mDownloadHandlerThread is null");
		} else {
			mDownloadHandlerThread.start();
		}

		// HandlerThread.getLooper waits until the started thread has prepared its looper, so the
		// handler is ready before any intent is parsed.
		mDownloadHandler = new DownloadHandler(this, mDownloadHandlerThread.getLooper());

		// Reuses an existing DownloadManager if there is one; otherwise it builds one from the app
		// config and package name. The database handle comes from that manager.
		mDownloadManager = DownloadManager.getInstance();
		if (mDownloadManager == null) {
			AppConfig appConfig = AppConfig.getAppConfig(this);
			String packageName = getApplicationInfo().packageName;
			mDownloadManager = DownloadManager.newInstance(this, appConfig, packageName, false);
		}

		if (mDownloadManager == null) {
			Logging.d(TAG, "mDownloadManager is null");
		} else {
			// mDownloadDB stays null when no manager could be obtained; changeVisibility,
			// changeViewFlag, changeAllVisibility and checkServiceCanStop test for that.
			mDownloadDB = mDownloadManager.getDownloadTaskDatabase();
		}

		mDownloadBroadcast = new DownloadBroadcast(this);
		mWaitingDownloadTasks = new HashMap<Long, DownloadInfo>();
		mRunningDownloadTasks = new HashMap<Long, DownloadItem>();
	}

	/**
	 * Handles each startService call. A null intent, as the system can deliver when it recreates a
	 * started service, carries no command, so the service only checks whether it may stop.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logging.d(TAG, "onStart Service");
		if (intent == null) {
			checkServiceCanStop();
		} else {
			parseDownloadInfoFromIntent(intent);
		}
	}

	/**
	 * Stops running tasks on the calling thread, then quits the handler so that later listener
	 * callbacks are refused by sendDownloadMessage.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logging.d(TAG, "onDestory");
		stopAllDownload();
		mDownloadHandler.quit();
	}

	/**
	 * Turns the intent's EXTRA_ACTION into a single handler message, so no task work happens on
	 * the caller's thread. An unknown action queues nothing, so no stop check follows it.
	 */
	private void parseDownloadInfoFromIntent(Intent intent) {
		int action = intent.getIntExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_NOTHING);

		// -1 marks a missing id; the remove, visibility and view handlers then look the task up by
		// URL instead.
		long id = intent.getLongExtra(DownloadConstants.EXTRA_ID, -1);

		Logging.d(TAG, "parseDownloadInfoFromIntent| action = " + action);

		switch (action) {
		// Builds a whole new task from the extras. Absent extras take the defaults shown: range
		// true, visibility true, and deleteDB true, which removes a finished task's row after its
		// finished broadcast.
		case DownloadConstants.ACTION_VALUE_ADD:
			// 开始下载
			DownloadInfo downloadInfo = new DownloadInfo();
			String url = intent.getStringExtra(DownloadConstants.EXTRA_URL);
			String filePath = intent.getStringExtra(DownloadConstants.EXTRA_FILE_PATH);
			boolean visibility = intent.getBooleanExtra(DownloadConstants.EXTRA_VISIBILITY, true);
			int type = intent.getIntExtra(DownloadConstants.EXTRA_TYPE, IflyDownloadConstants.TYPE_DEFAULT);
			boolean range = intent.getBooleanExtra(DownloadConstants.EXTRA_RANGE, true);
			String title = intent.getStringExtra(DownloadConstants.EXTRA_TITLE);
			boolean cover = intent.getBooleanExtra(DownloadConstants.EXTRA_COVER, false);
			boolean deleteDB = intent.getBooleanExtra(DownloadConstants.EXTRA_DELETE_DB, true);
			boolean foreground = intent.getBooleanExtra(DownloadConstants.EXTRA_FOREGROUND, false);
			int retryCnt = intent.getIntExtra(DownloadConstants.EXTRA_RETRY_CNT, DownloadConstants.MAX_RETRY_CNT);
			String redirectUrl = intent.getStringExtra(DownloadConstants.EXTRA_REDIRECT_URL);
			// A non-null postData later makes startDownload send a POST instead of a GET.
			byte[] postData = intent.getByteArrayExtra(DownloadConstants.EXTRA_POST_DATA);

			downloadInfo.setUrl(url);
			downloadInfo.setVisibility(visibility);
			downloadInfo.setSpecifiedPath(filePath);
			downloadInfo.setType(type);
			downloadInfo.setRange(range);
			downloadInfo.setTitle(title);
			downloadInfo.setCover(cover);
			downloadInfo.setDeleteDB(deleteDB);
			downloadInfo.setForeground(foreground);
			downloadInfo.setRetryCnt(retryCnt);
			downloadInfo.setRedirectUrl(redirectUrl);
			downloadInfo.setPostData(postData);

			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_ADD_TASK, downloadInfo));
			break;
		case DownloadConstants.ACTION_VALUE_RESUME:
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_RESUME_TASK, id));
			break;
		case DownloadConstants.ACTION_VALUE_PAUSE:
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_STOP_TASK, id));
			break;
		case DownloadConstants.ACTION_VALUE_RESTART:
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_RESTART_TASK, id));
			break;
		case DownloadConstants.ACTION_VALUE_REMOVE:
			// Removal needs only the id, or the URL when the id is -1.
			DownloadInfo delInfo = new DownloadInfo();
			url = intent.getStringExtra(DownloadConstants.EXTRA_URL);
			delInfo.setId(id);
			delInfo.setUrl(url);
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_REMOVE_TASK, delInfo));
			break;
		case DownloadConstants.ACTION_VALUE_CHANGE_VISIBILITY:
			DownloadInfo visibInfo = new DownloadInfo();
			url = intent.getStringExtra(DownloadConstants.EXTRA_URL);
			visibility = intent.getBooleanExtra(DownloadConstants.EXTRA_VISIBILITY, true);
			visibInfo.setVisibility(visibility);
			visibInfo.setId(id);
			visibInfo.setUrl(url);
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_CHANGE_VISIBILITY, visibInfo));
			break;
		case DownloadConstants.ACTION_VALUE_RESUME_ALL:
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_RESUME_ALL_TASK));
			break;
		case DownloadConstants.ACTION_VALUE_RESTART_ALL:
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_RESTART_ALL_TASK));
			break;
		case DownloadConstants.ACTION_VALUE_PAUSE_ALL:
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_STOP_ALL_TASK));
			break;
		case DownloadConstants.ACTION_VALUE_REMOVE_ALL:
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_REMOVE_ALL_TASK));
			break;
		case DownloadConstants.ACTION_VALUE_CHANGE_ALL_VISIBILITY:
			visibility = intent.getBooleanExtra(DownloadConstants.EXTRA_VISIBILITY, true);
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_CHANGE_ALL_VISIBILITY, visibility));
			break;
		case IflyDownloadConstants.ACTION_UPDATE_TASK:// 更新线程队列，未执行的线程先暂停
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_UPDATE_TASKS, id));
			break;
		case IflyDownloadConstants.ACTION_CANCEL_ALL_NOTIFICATION: // 清除所有通知栏项
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_CANCEL_ALL_NOTIFICATION, id));
			break;
		// The view flag is written only to the stored row, through changeViewFlag.
		case DownloadConstants.ACTION_VALUE_CHANGE_VIEW:
			DownloadInfo viewInfo = new DownloadInfo();
			url = intent.getStringExtra(DownloadConstants.EXTRA_URL);
			boolean isView = intent.getBooleanExtra(DownloadConstants.EXTRA_VIEW, false);
			viewInfo.setViewFlag(isView);
			viewInfo.setId(id);
			viewInfo.setUrl(url);
			mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_CHANGE_VIEW, viewInfo));
			break;
		default:
			break;
		}
	}

	/**
	 * 向数据库中插入数据
	 * 
	 * @param downloadInfo
	 */
	private void insertDownload(DownloadInfo downloadInfo) {

		// An empty URL fails the request with BAD_REQUEST, sent in the error broadcast, before any
		// database work.
		if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.getUrl())) {
			downloadInfo.setStatus(DownloadStatus.STATUS_ERROR);
			downloadInfo.setErrorCode(DownloadErrorCode.BAD_REQUEST);
			mDownloadBroadcast.sendErrorBroadcast(downloadInfo);
			return;
		}

		// 检查位置是否可用
		int checkResult = mDownloadManager.checkDownload(downloadInfo.getUrl(), downloadInfo.getSpecifiedPath());

		// Any code other than DOWNLOAD_OK from checkDownload is passed on unchanged as the task's
		// error code.
		if (checkResult != DownloadErrorCode.DOWNLOAD_OK) {
			downloadInfo.setStatus(DownloadStatus.STATUS_ERROR);
			downloadInfo.setErrorCode(checkResult);
			mDownloadBroadcast.sendErrorBroadcast(downloadInfo);
			return;
		}

		// The row is written first so the task gets the database id that keys both maps and every
		// later message.
		long id = mDownloadDB.insert(downloadInfo);

		// A negative id means the insert failed; nothing is started and no map entry is made.
		if (id < 0) {
			downloadInfo.setStatus(DownloadStatus.STATUS_ERROR);
			downloadInfo.setErrorCode(DownloadErrorCode.DATABASE_ERROR);
			mDownloadBroadcast.sendErrorBroadcast(downloadInfo);
		} else {
			downloadInfo.setId(id);
			startDownload(downloadInfo);
		}
	}

	/**
	 * Moves a task that already has a database id into the running map by creating and starting
	 * its HttpDownload. When checkCanStartDownload refuses, the task goes into the waiting map
	 * instead. Called from insertDownload, resume, restart and checkWaitingTask.
	 */
	private void startDownload(DownloadInfo downloadInfo) {
		// An id that is already running is refused with DUPLICATE_REQUEST, so one task never owns
		// two HttpDownload objects.
		if (mRunningDownloadTasks.get(downloadInfo.getId()) != null) {
			downloadInfo.setStatus(DownloadStatus.STATUS_ERROR);
			downloadInfo.setErrorCode(DownloadErrorCode.DUPLICATE_REQUEST);
			mDownloadBroadcast.sendErrorBroadcast(downloadInfo);
		} else {
			// Records whether the task came from the waiting map. This decides below whether it
			// leaves that map or is simply left there.
			boolean isWaitingTask = false;
			if (mWaitingDownloadTasks.get(downloadInfo.getId()) != null) {
				isWaitingTask = true;
			}

			if (checkCanStartDownload(downloadInfo)) {
				// Callbacks from this task are posted to the handler, so they are handled only
				// after this method has put the item in the running map.
				HttpDownload downloadTask = HttpRequestFactory.newDownloadRequestInstance(downloadInfo.getId(), downloadInfo.getType(), this);
				downloadTask.setOnHttpDownloadListener(this);

				// 根据post data字段是否为空判断是否使用post请求
				if (downloadInfo.getPostData() == null) {
					Logging.d(TAG, "startDownload, request mode get");
					// The GET form passes the stored file path and the ETag saved by
					// downloadStart; the POST form passes neither.
					downloadTask.start(downloadInfo.getUrl(), downloadInfo.getFilePath(), downloadInfo.getSpecifiedPath(), downloadInfo.isCover(),
							downloadInfo.getETag());
				} else {
					Logging.d(TAG, "startDownload, request mode post");
					downloadTask.post(downloadInfo.getUrl(), downloadInfo.getPostData(), downloadInfo.getSpecifiedPath(), downloadInfo.isCover());
				}

				DownloadItem item = new DownloadItem();
				item.mDownloadInfo = downloadInfo;
				item.mDownloadTask = downloadTask;

				// The task stays PENDDING until its start callback reaches downloadStart, which
				// sets RUNNING.
				downloadInfo.setStatus(DownloadStatus.STATUS_PENDDING);

				mRunningDownloadTasks.put(downloadInfo.getId(), item);
				mDownloadDB.update(downloadInfo);
				if (isWaitingTask) {
					mWaitingDownloadTasks.remove(downloadInfo.getId());
				}
				mDownloadBroadcast.sendPenddingBroadcast(downloadInfo);
				if (downloadInfo.isVisibility()) {
					mPostprocessor.updateNotification(downloadInfo);
				}
			} else if (!isWaitingTask) {
				downloadInfo.setStatus(DownloadStatus.STATUS_WAITING);
				mWaitingDownloadTasks.put(downloadInfo.getId(), downloadInfo);
				mDownloadDB.update(downloadInfo);
				mDownloadBroadcast.sendWaitingBroadcast(downloadInfo);
				if (downloadInfo.isVisibility()) {
					mPostprocessor.updateNotification(downloadInfo);
				}
			}
		}
	}

	/**
	 * Applies two limits. The total number of running tasks must be below getMaxTotalTaskNumber.
	 * The running tasks of this type must be below getMaxTaskNumber for that type. Example, with a
	 * total limit of 3 and a type limit of 2: with 1 running, 2 > 1 passes at once. With 2
	 * running, one of them this type, the count is 1 and 2 > 1 passes. With 3 running, the total
	 * limit refuses.
	 */
	private boolean checkCanStartDownload(DownloadInfo downloadInfo) {
		int maxTotalTaskNum = mDownloadManager.getMaxTotalTaskNumber();
		int maxTaskNum = mDownloadManager.getMaxTaskNumber(downloadInfo.getType());
		boolean canStart = false;
		int currentTaskRunning = mRunningDownloadTasks.size();
		if (currentTaskRunning < maxTotalTaskNum) {
			// If the type limit is larger than the whole running count, the per-type count cannot
			// reach it, so counting is skipped.
			if (maxTaskNum > currentTaskRunning) {
				canStart = true;
			} else {
				int count = 0;
				for (DownloadItem item : mRunningDownloadTasks.values()) {
					if (item.mDownloadInfo.getType() == downloadInfo.getType()) {
						count++;
					}
				}

				if (maxTaskNum > count) {
					canStart = true;
				}
			}
		}

		return canStart;
	}

	/**
	 * Showing a task acts only on a running or waiting task whose flag differs: it redraws that
	 * task's notification and saves the task. Hiding always rewrites the stored row, even for
	 * tasks not held in memory, and cancels the notification for the id.
	 */
	private void changeVisibility(long id, boolean visibility) {
		if (mDownloadDB == null) {
			return;
		}

		DownloadInfo downloadInfo = null;
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			downloadInfo = item.mDownloadInfo;
		} else {
			downloadInfo = mWaitingDownloadTasks.get(id);
		}

		// changed is false when the task is neither running nor waiting, so showing such a task
		// does nothing.
		boolean changed = downloadInfo != null && downloadInfo.isVisibility() != visibility;
		if (changed) {
			downloadInfo.setVisibility(visibility);
		}

		if (visibility) {
			if (changed) {
				mPostprocessor.updateNotification(downloadInfo);
				mDownloadDB.update(downloadInfo);
			}
		} else {
			// Hiding reads the row by id, so stopped, failed or finished tasks also get the flag
			// saved.
			downloadInfo = mDownloadDB.queryById(id);
			if (downloadInfo != null) {
				downloadInfo.setVisibility(visibility);
				mDownloadDB.update(downloadInfo);
			}

			// 记录已改为不可见后再重绘，失败汇总才不会再算上它
			mPostprocessor.cancelNotification(id);
		}
	}

	/**
	 * Reads, changes and saves only the database row for the id; nothing happens when no row is
	 * found.
	 */
	private void changeViewFlag(long id, boolean isView) {
		if (mDownloadDB == null) {
			return;
		}
		DownloadInfo downloadInfo = mDownloadDB.queryById(id);
		if (downloadInfo != null) {
			downloadInfo.setViewFlag(isView);
			mDownloadDB.update(downloadInfo);
		}
	}

	/**
	 * Sets the flag on every waiting and running task, both in memory and in the database; tasks
	 * held only in the database keep their flag. Showing redraws notifications for the collected
	 * list; hiding cancels all of them.
	 */
	private void changeAllVisibility(boolean visibility) {

		if (mDownloadDB == null) {
			return;
		}

		ArrayList<DownloadInfo> updateList = new ArrayList<DownloadInfo>();

		DownloadInfo tempInfo;

		for (DownloadInfo info : mWaitingDownloadTasks.values()) {
			info.setVisibility(visibility);
			updateList.add(info);
			mDownloadDB.update(info);
		}

		for (DownloadItem item : mRunningDownloadTasks.values()) {
			tempInfo = item.mDownloadInfo;
			tempInfo.setVisibility(visibility);
			updateList.add(tempInfo);
			mDownloadDB.update(tempInfo);
		}

		if (visibility) {
			mPostprocessor.updateNotification(updateList);
		} else {
			mPostprocessor.cancelAllNotification();
		}
	}

	/**
	 * Pausing cancels the HttpDownload and drops the task from the running map. Tasks with the
	 * range flag keep their row as STOPPED, so resumeDownload can continue them. Other tasks lose
	 * both the row and the partial file. The freed slot is then offered to waiting tasks. An id
	 * that is not running, including a waiting one, is ignored.
	 */
	private void stopDownload(long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			item.mDownloadTask.cancel();
			mRunningDownloadTasks.remove(id);

			DownloadInfo downloadInfo = item.mDownloadInfo;

			downloadInfo.setStatus(DownloadStatus.STATUS_STOPPED);
			if (downloadInfo.isRange()) {
				mDownloadDB.update(downloadInfo);
			} else {
				mDownloadDB.delete(id);
				deleteTempFile(downloadInfo.getFilePath());
			}

			mDownloadBroadcast.sendStoppedBroadcast(downloadInfo);

			if (downloadInfo.isVisibility()) {
				mPostprocessor.updateNotification(downloadInfo);
			}

			checkWaitingTask();
		}
	}

	/**
	 * Marks every stored task that is not ERROR or FINISHED as STOPPED, in the database only. The
	 * maps and their HttpDownload objects stay as they are.
	 */
	private void updateAllDownloadTask() {
		List<DownloadInfo> allTasks = mDownloadDB.queryAll();
		if (allTasks != null && allTasks.size() > 0) {
			for (DownloadInfo info : allTasks) {
				if (info != null) {
					int status = info.getStatus();
					if (status != DownloadStatus.STATUS_ERROR && status != DownloadStatus.STATUS_FINISHED) {
						Logging.d(TAG, "app create | update running download task to stop");
						info.setStatus(DownloadStatus.STATUS_STOPPED);
						mDownloadDB.update(info);
					}
				}
			}
		}

	}

	private void cancelAllNotification() {
		mPostprocessor.cancelAllNotification();
	}

	/**
	 * Cancels the task wherever it is held, then reloads it from the database. It clears progress,
	 * ETag and error code, resets the retry budget to MAX_RETRY_CNT and deletes the partial file,
	 * then starts from zero. With no row for the id, the task is only dropped from memory.
	 */
	private void restartDownload(long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			item.mDownloadTask.cancel();
			mRunningDownloadTasks.remove(id);
		} else {
			mWaitingDownloadTasks.remove(id);
		}

		DownloadInfo downloadInfo = mDownloadDB.queryById(id);
		if (downloadInfo != null) {
			downloadInfo.setErrorCode(DownloadErrorCode.DOWNLOAD_OK);
			downloadInfo.setETag(null);
			downloadInfo.setCurrentBytes(0);
			downloadInfo.setTotleBytes(0);
			downloadInfo.setRetryCnt(DownloadConstants.MAX_RETRY_CNT);

			// Deleting the file here, with the ETag already cleared, leaves the next start no
			// earlier data or ETag to build on.
			deleteTempFile(downloadInfo.getFilePath());

			startDownload(downloadInfo);
		}
	}

	/**
	 * Chooses between continuing and restarting. A running id gets EXIST_RUNNING_TASK and a
	 * waiting id gets TASK_REACH_LIMIT; both stay unchanged. A stored task with retries left and
	 * the range flag goes to startDownload with its saved bytes and ETag; any other stored task
	 * restarts from zero. Example: a task started with retryCnt 2 that fails twice has 0 left, so
	 * resuming it restarts.
	 */
	private void resumeDownload(long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			mDownloadBroadcast.sendErrorBroadcast(DownloadErrorCode.EXIST_RUNNING_TASK, id);
		} else {
			DownloadInfo downloadInfo = mWaitingDownloadTasks.get(id);
			if (downloadInfo != null) {
				mDownloadBroadcast.sendErrorBroadcast(DownloadErrorCode.TASK_REACH_LIMIT, id);
			} else {
				downloadInfo = mDownloadDB.queryById(id);

				if (downloadInfo == null) {
					mDownloadBroadcast.sendErrorBroadcast(DownloadErrorCode.NOT_EXIST_TASK, id);
				} else {
					if (downloadInfo.getRetryCnt() > 0 && downloadInfo.isRange()) {
						startDownload(downloadInfo);
					} else {
						restartDownload(id);
					}
				}
			}
		}
	}

	/**
	 * Removes a task completely. A finished task keeps its downloaded file and loses only its row;
	 * any other task also loses its partial file. The removed broadcast, notification cancel and
	 * waiting check happen only when a row existed.
	 */
	private void deleteDownload(long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			item.mDownloadTask.cancel();
			mRunningDownloadTasks.remove(id);
		} else {
			mWaitingDownloadTasks.remove(id);
		}

		DownloadInfo downloadInfo = mDownloadDB.queryById(id);
		if (downloadInfo != null) {
			mDownloadDB.delete(id);
			if (DownloadStatus.STATUS_FINISHED != downloadInfo.getStatus()) {
				deleteTempFile(downloadInfo.getFilePath());
			}
			mDownloadBroadcast.sendRemovedBroadcast(downloadInfo);
			mPostprocessor.cancelNotification(id);
			checkWaitingTask();
		}
	}

	/**
	 * Cancels all requests and empties both maps. Then every stored row, whatever its status, has
	 * its file deleted and is started again from zero in query order. The retry count keeps its
	 * stored value, and rows past the limits end up waiting through startDownload.
	 */
	private void restartAllDownload() {
		for (DownloadItem item : mRunningDownloadTasks.values()) {
			item.mDownloadTask.cancel();
		}
		mRunningDownloadTasks.clear();
		mWaitingDownloadTasks.clear();
		List<DownloadInfo> downloadList = mDownloadDB.queryAll();

		if (downloadList != null) {
			for (DownloadInfo downloadInfo : downloadList) {
				downloadInfo.setErrorCode(DownloadErrorCode.DOWNLOAD_OK);
				downloadInfo.setETag(null);
				downloadInfo.setCurrentBytes(0);
				downloadInfo.setTotleBytes(0);
				deleteTempFile(downloadInfo.getFilePath());
				startDownload(downloadInfo);
			}
		}
	}

	private void deleteAllDownload() {
		for (DownloadItem item : mRunningDownloadTasks.values()) {
			item.mDownloadTask.cancel();
		}
		mRunningDownloadTasks.clear();
		mWaitingDownloadTasks.clear();
		// The list is read before deleteAll, so the file paths are still known when the files are
		// deleted below.
		List<DownloadInfo> downloadList = mDownloadDB.queryAll();
		mDownloadDB.deleteAll();

		if (downloadList != null) {
			for (DownloadInfo downloadInfo : downloadList) {
				deleteTempFile(downloadInfo.getFilePath());
			}
		}

		mDownloadBroadcast.sendAllRemovedBroadcast();
		mPostprocessor.cancelAllNotification();
	}

	/**
	 * Walks the stored tasks that are not finished. Tasks with both the range and visibility flags
	 * are started from their saved state. Tasks without the range flag are deleted along with
	 * their partial file. Hidden range tasks stay stopped, and a task already running gets a
	 * DUPLICATE_REQUEST broadcast from startDownload.
	 */
	private void resumeAllDownload() {
		List<DownloadInfo> downloadList = mDownloadDB.queryAll();
		if (downloadList == null || downloadList.isEmpty()) {
			return;
		}
		for (DownloadInfo downloadInfo : downloadList) {
			if (downloadInfo.getStatus() != DownloadStatus.STATUS_FINISHED) {
				if (downloadInfo.isRange() && downloadInfo.isVisibility()) {
					startDownload(downloadInfo);
				} else {
					if (!downloadInfo.isRange()) {
						mDownloadDB.delete(downloadInfo.getId());
						deleteTempFile(downloadInfo.getFilePath());
					}
				}
			}
		}
	}

	/**
	 * Runs from the handler for pause-all and directly from onDestroy. With tasks running, it
	 * cancels each one and saves or deletes it by the same range rule as stopDownload. It then
	 * empties both maps, dropping waiting tasks from memory only, and sends one all-stopped
	 * broadcast. With nothing running it does nothing, even if tasks are waiting.
	 */
	private void stopAllDownload() {
		if (mRunningDownloadTasks.size() > 0) {
			DownloadInfo downloadInfo;
			for (DownloadItem item : mRunningDownloadTasks.values()) {
				item.mDownloadTask.cancel();

				downloadInfo = item.mDownloadInfo;

				downloadInfo.setStatus(DownloadStatus.STATUS_STOPPED);

				if (downloadInfo.isRange()) {
					mDownloadDB.update(downloadInfo);
				} else {
					mDownloadDB.delete(downloadInfo.getId());
					deleteTempFile(downloadInfo.getFilePath());
				}
			}
			mRunningDownloadTasks.clear();
			mWaitingDownloadTasks.clear();
			mDownloadBroadcast.sendAllStoppedBroadcast();
		}
	}

	/**
	 * Handles an error for a running id. Each error uses up one retry, for example 3 becomes 2;
	 * resumeDownload checks this count later. Range tasks keep their row as ERROR; other tasks
	 * lose the row and the partial file. The item leaves the running map only after the
	 * notification and broadcast, and its slot then goes to waiting tasks.
	 */
	private void downloadError(int errorCode, String errorDetail, long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			DownloadInfo downloadInfo = item.mDownloadInfo;

			int retryCnt = downloadInfo.getRetryCnt();
			retryCnt--;
			downloadInfo.setRetryCnt(retryCnt);

			downloadInfo.setStatus(DownloadStatus.STATUS_ERROR);
			downloadInfo.setErrorCode(errorCode);
			if (downloadInfo.isRange()) {
				mDownloadDB.update(downloadInfo);
			} else {
				mDownloadDB.delete(id);
				deleteTempFile(downloadInfo.getFilePath());
			}
			if (downloadInfo.isVisibility()) {
				mPostprocessor.updateNotification(downloadInfo);
			}
			mDownloadBroadcast.sendErrorBroadcast(downloadInfo);
			mRunningDownloadTasks.remove(id);
			checkWaitingTask();
		}
	}

	/**
	 * Progress changes only the in-memory task. The byte count reaches the database at the next
	 * update of that task, such as on stop, error or finish.
	 */
	private void downloadProgress(long currentByte, int percent, long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			DownloadInfo downloadInfo = item.mDownloadInfo;

			downloadInfo.setStatus(DownloadStatus.STATUS_RUNNING);
			downloadInfo.setCurrentBytes(currentByte);
			downloadInfo.setPercent(percent);

			if (downloadInfo.isVisibility()) {
				mPostprocessor.updateNotification(downloadInfo);
			}

			mDownloadBroadcast.sendRunningBroadcast(downloadInfo);
		}
	}

	/**
	 * Completes a running task: it records the final path and FINISHED and informs listeners. It
	 * drops the row when deleteDB is set, frees the slot for a waiting task, sets file permissions
	 * and then calls install.
	 */
	private void downloadFinish(String filePath, long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {

			DownloadInfo downloadInfo = item.mDownloadInfo;

			downloadInfo.setFilePath(filePath);
			downloadInfo.setStatus(DownloadStatus.STATUS_FINISHED);
			mDownloadDB.update(downloadInfo);

			if (downloadInfo.isVisibility()) {
				mPostprocessor.updateNotification(downloadInfo);
			}

			mDownloadBroadcast.sendFinishedBroadcast(downloadInfo);
			// The row is deleted only after the notification and finished broadcast have used the
			// task's info.
			if (downloadInfo.isDeleteDB()) {
				mDownloadDB.delete(id);
			}

			mRunningDownloadTasks.remove(id);

			checkWaitingTask();

			// When the file lies under the app's private files directory, each directory below
			// that point gets mode 755 and the file gets 644, which lets other users read them.
			// Example: with files dir /files and path /files/apk/a.apk, the suffix /apk/a.apk
			// splits into an empty piece, apk and a.apk. Then i = 1 runs chmod 755 /files/apk and
			// i = 2 runs chmod 644 /files/apk/a.apk.
			String prefixPathToChmod = getFilesDir().getAbsolutePath();

			if (filePath.startsWith(prefixPathToChmod)) {
				String suffixPathToChmod = filePath.substring(prefixPathToChmod.length());

				String[] dirs = suffixPathToChmod.split(File.separator);

				String currentDirs = "";

				try {
					int length = dirs.length;
					// Starting at 1 skips the empty piece before the leading separator. Each chmod
					// process is started without waiting for it to end, and the first IOException
					// ends the loop.
					for (int i = 1; i < length; i++) {
						currentDirs = currentDirs + File.separator + dirs[i];
						String mode = (i == length - 1) ? "644" : "755";
						String command[] = new String[] { "chmod", mode, prefixPathToChmod + currentDirs };
						ProcessBuilder builder = new ProcessBuilder(command);
						builder.start();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			mPostprocessor.install(downloadInfo);
		}
	}

	/**
	 * Stores what the first response reported, marks the task RUNNING and saves it, so the file
	 * path and ETag are on record for a later resume.
	 */
	private void downloadStart(long totalBytes, String mimeType, String newFilePath, String eTag, long id) {
		DownloadItem item = mRunningDownloadTasks.get(id);
		if (item != null) {
			DownloadInfo downloadInfo = item.mDownloadInfo;
			downloadInfo.setStatus(DownloadStatus.STATUS_RUNNING);
			downloadInfo.setTotleBytes(totalBytes);
			downloadInfo.setMimeType(mimeType);
			downloadInfo.setFilePath(newFilePath);
			downloadInfo.setETag(eTag);

			mDownloadDB.update(downloadInfo);

			if (downloadInfo.isVisibility()) {
				mPostprocessor.updateNotification(downloadInfo);
			}
			mDownloadBroadcast.sendStartedBroadcast(downloadInfo);
		}
	}

	/**
	 * Starts waiting tasks while there is room, in HashMap iteration order. It stops at the first
	 * task that checkCanStartDownload refuses, so later waiting tasks are not tried in that pass
	 * even if their type has room.
	 */
	private void checkWaitingTask() {
		// iterate over a copy, startDownload removes started tasks from the waiting map
		for (DownloadInfo info : new ArrayList<DownloadInfo>(mWaitingDownloadTasks.values())) {
			if (checkCanStartDownload(info)) {
				startDownload(info);
			} else {
				break;
			}
		}
	}

	/**
	 * Stops the service only when no counted message is queued and both maps are empty. It runs
	 * after every handled message and for a null start intent. The database is closed right after
	 * stopSelf, and onDestroy, which follows from stopSelf, quits the handler.
	 */
	private void checkServiceCanStop() {
		Logging.d(TAG, "checkServiceCanStop");

		if (!mDownloadHandler.hasMessage() && mRunningDownloadTasks.isEmpty() && mWaitingDownloadTasks.isEmpty()) {
			// delete all progress notification
			mPostprocessor.cancelNotification(DownloadNotification.ACTIVE_ID);
			stopSelf();
			if (mDownloadDB != null) {
				mDownloadDB.close();
			}
		}
	}

	/**
	 * An empty or null path is ignored, and File.delete's result is not checked, so a missing file
	 * causes no error.
	 */
	private void deleteTempFile(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			file.delete();
		}
	}

	/**
	 * Carries an error callback's values from onError to the handler thread as the message object.
	 */
	static class ErrorInfo {
		int mErrorCode;
		String mErrorDetail;
		long mId;
		int mType;
	}

	/**
	 * Pairs a running task's record with its HttpDownload, so stop, restart, remove and the
	 * all-task commands can cancel the request.
	 */
	static class DownloadItem {
		DownloadInfo mDownloadInfo;
		HttpDownload mDownloadTask;
	}

	/**
	 * Runs the service's queued work on the HandlerThread. It counts the messages it has accepted
	 * but not yet dispatched, and checkServiceCanStop reads that count through hasMessage. Only
	 * sendDownloadMessage and sendDownloadEmptyMessage add to the count; a plain sendMessage would
	 * not be counted.
	 */
	static class DownloadHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the service; once it is gone,
		 * handleMessage does no work.
		 */
		WeakReference<DownloadService> mService;

		private int mMsgCount = 0;

		public DownloadHandler(DownloadService service, Looper looper) {
			super(looper);
			mService = new WeakReference<DownloadService>(service);
		}

		public boolean hasMessage() {
			return getMsgCount() > 0;
		}

		/**
		 * Set by quit and read by any thread that sends, hence volatile. Once it is true, both
		 * send methods refuse new messages.
		 */
		private volatile boolean mQuit = false;

		/**
		 * Clears the queue and the count before stopping the looper, so no queued command runs
		 * after onDestroy.
		 */
		public void quit() {
			removeAllMessage();
			Looper looper = getLooper();
			if (looper != null) {
				looper.quit();
			}

			mQuit = true;
		}

		/**
		 * Counts a message only when the queue accepted it; returns false after quit.
		 */
		public final boolean sendDownloadMessage(Message msg) {
			if (mQuit) {
				return false;
			} else {
				boolean success = super.sendMessage(msg);
				if (success) {
					changeMsgCount(true);
				}

				return success;
			}
		}

		public final boolean sendDownloadEmptyMessage(int what) {
			if (mQuit) {
				return false;
			} else {
				boolean success = super.sendEmptyMessage(what);
				if (success) {
					changeMsgCount(true);
				}

				return success;
			}
		}

		public void removeAllMessage() {
			super.removeCallbacksAndMessages(null);
			resetMsgCount();
		}

		/**
		 * The count is synchronized because senders on other threads add to it while the handler
		 * thread subtracts.
		 */
		public synchronized int getMsgCount() {
			return mMsgCount;
		}

		private synchronized void changeMsgCount(boolean add) {
			if (add) {
				mMsgCount++;
			} else {
				mMsgCount--;
			}
			Logging.d(TAG, "add or remove : " + add + ", current count : " + mMsgCount);
		}

		private synchronized void resetMsgCount() {
			mMsgCount = 0;
		}

		/**
		 * Decrements only after handleMessage returns, then runs the stop check, so the check sees
		 * the maps as that message left them. Example: a queued add makes the count 1. After
		 * insertDownload runs it drops to 0, and the service then stays alive only because the new
		 * task is running or waiting.
		 */
		@Override
		public void dispatchMessage(Message msg) {

			super.dispatchMessage(msg);

			changeMsgCount(false);

			DownloadService service = mService.get();
			if (service != null) {
				service.checkServiceCanStop();
			}
		}

		/**
		 * Maps each code to one service method; they all run on this thread, one at a time.
		 */
		@Override
		public void handleMessage(Message msg) {
			DownloadService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case MSG_DOWNLOAD_START:// 下载开始
					// Callback messages carry a fresh DownloadInfo holding only the id and the
					// reported fields. The service finds the real task by id and ignores ids that
					// are no longer running.
					DownloadInfo downloadInfo = (DownloadInfo) msg.obj;
					if (downloadInfo != null) {
						service.downloadStart(downloadInfo.getTotleBytes(), downloadInfo.getMimeType(), downloadInfo.getFilePath(), downloadInfo.getETag(),
								downloadInfo.getId());
					}

					break;
				case MSG_DOWNLOAD_ERROR:// 下载出错
					ErrorInfo errorInfo = (ErrorInfo) msg.obj;
					service.downloadError(errorInfo.mErrorCode, errorInfo.mErrorDetail, errorInfo.mId);
					break;
				case MSG_DOWNLOAD_FINISH:// 下载完成
					downloadInfo = (DownloadInfo) msg.obj;
					if (downloadInfo != null) {
						service.downloadFinish(downloadInfo.getFilePath(), downloadInfo.getId());
					}
					break;
				case MSG_DOWNLOAD_PROGRESS:// 下载进度
					downloadInfo = (DownloadInfo) msg.obj;
					if (downloadInfo != null) {
						// arg1 holds the percent that onProgress put into the message.
						service.downloadProgress(downloadInfo.getCurrentBytes(), msg.arg1, downloadInfo.getId());
					}
					break;
				case MSG_ADD_TASK:
					service.insertDownload((DownloadInfo) msg.obj);
					break;
				case MSG_CHANGE_ALL_VISIBILITY:
					service.changeAllVisibility((Boolean) msg.obj);
					break;
				case MSG_CHANGE_VISIBILITY: {
					downloadInfo = (DownloadInfo) msg.obj;
					// An id of -1 means the intent had no EXTRA_ID, so the task is looked up by
					// URL; if that lookup fails, the id stays -1.
					long id = downloadInfo.getId();
					if (id < 0 && downloadInfo.getUrl() != null) {
						DownloadInfo tempInfo = service.mDownloadDB.queryByUrl(downloadInfo.getUrl());
						if (tempInfo != null) {
							id = tempInfo.getId();
						}
					}
					service.changeVisibility(id, downloadInfo.isVisibility());
					break;
				}
				case MSG_REMOVE_TASK:
					downloadInfo = (DownloadInfo) msg.obj;
					long id = downloadInfo.getId();
					if (id < 0 && downloadInfo.getUrl() != null) {
						DownloadInfo tempInfo = service.mDownloadDB.queryByUrl(downloadInfo.getUrl());
						if (tempInfo != null) {
							id = tempInfo.getId();
						}
					}
					service.deleteDownload(id);
					break;
				case MSG_RESTART_TASK:
					service.restartDownload((Long) msg.obj);
					break;
				case MSG_RESUME_TASK:
					service.resumeDownload((Long) msg.obj);
					break;
				case MSG_STOP_TASK:
					service.stopDownload((Long) msg.obj);
					break;
				case MSG_RESTART_ALL_TASK:
					service.restartAllDownload();
					break;
				case MSG_RESUME_ALL_TASK:
					service.resumeAllDownload();
					break;
				case MSG_REMOVE_ALL_TASK:
					service.deleteAllDownload();
					break;
				case MSG_STOP_ALL_TASK:
					service.stopAllDownload();
					break;
				case MSG_CHANGE_VIEW:
					downloadInfo = (DownloadInfo) msg.obj;
					if (downloadInfo != null) {
						id = downloadInfo.getId();
						if (id < 0 && downloadInfo.getUrl() != null) {
							DownloadInfo tempInfo = service.mDownloadDB.queryByUrl(downloadInfo.getUrl());
							if (tempInfo != null) {
								id = tempInfo.getId();
							}
						}
						service.changeViewFlag(id, downloadInfo.isView());
					}
					break;
				case MSG_UPDATE_TASKS:
					service.updateAllDownloadTask();
					break;
				case MSG_CANCEL_ALL_NOTIFICATION:
					service.cancelAllNotification();
					break;
				default:

				}
			}
		}
	}

	/**
	 * The listener callbacks only copy their values into a message, so download events change task
	 * state on the handler thread, in the order they are queued. Callbacks that arrive after quit
	 * are dropped by sendDownloadMessage.
	 */
	@Override
	public void onError(int errorCode, String errorDetail, HttpDownload task) {
		Logging.d(TAG, "onError errorCode : " + errorCode);
		if (mDownloadHandler == null || task == null) {
			return;
		}

		ErrorInfo errorInfo = new ErrorInfo();
		errorInfo.mId = task.getId();
		errorInfo.mType = task.getType();
		errorInfo.mErrorCode = errorCode;
		errorInfo.mErrorDetail = errorDetail;
		mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_DOWNLOAD_ERROR, errorInfo));

	}

	@Override
	public void onFinish(String filePath, HttpDownload task) {
		Logging.d(TAG, "onFinish filename : " + filePath);

		if (mDownloadHandler == null || task == null) {
			return;
		}
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setId(task.getId());
		downloadInfo.setFilePath(filePath);
		mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_DOWNLOAD_FINISH, downloadInfo));
	}

	@Override
	public void onProgress(long currentBytes, int percent, HttpDownload task) {
		Logging.d(TAG, "onProgress percent : " + percent + " currentBytes : " + currentBytes);
		if (mDownloadHandler == null || task == null) {
			return;
		}
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setId(task.getId());
		downloadInfo.setCurrentBytes(currentBytes);
		// The percent and task type travel in arg1 and arg2; the byte count and id travel in the
		// object.
		mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS, percent, task.getType(), downloadInfo));
	}

	/**
	 * This onStart is the HttpDownload callback for the first response, separate from the Service
	 * onStart overload that takes an Intent.
	 */
	@Override
	public void onStart(long totalBytes, String mimeType, String newFilePath, String eTag, HttpDownload task) {
		Logging.d(TAG, "onStart length : " + totalBytes + " mimeType : " + mimeType + " newPath : " + newFilePath + " eTag : " + eTag);
		if (mDownloadHandler == null || task == null) {
			return;
		}
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setId(task.getId());
		downloadInfo.setTotleBytes(totalBytes);
		downloadInfo.setMimeType(mimeType);
		downloadInfo.setFilePath(newFilePath);
		downloadInfo.setETag(eTag);
		mDownloadHandler.sendDownloadMessage(mDownloadHandler.obtainMessage(MSG_DOWNLOAD_START, downloadInfo));
	}

	/**
	 * Set up in onCreate; mDownloadDB stays null if no DownloadManager was obtained.
	 */
	private DownloadHandler mDownloadHandler;
	private HandlerThread mDownloadHandlerThread;
	private DownloadTaskDatabase mDownloadDB; // 数据库操作类
	private DownloadPostprocessor mPostprocessor;

}
