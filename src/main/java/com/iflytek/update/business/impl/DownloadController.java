/*
 * Wraps a DownloadManager in a lazily created singleton that starts, resumes, pauses, restarts,
 * removes and queries download tasks by URL. Most per-URL operations first look up the task's
 * DownloadInfo by URL and then act on its numeric id; when no task is found they only log.
 * Starting a download checks the existing task's status to decide whether to report an error,
 * resume it, restart it, install the finished package or add a new task. A broadcast receiver
 * registered in the constructor sorts incoming intents into error, install or download-status
 * callbacks. These callbacks run under the instance lock over one shared listener map.
 */
package com.iflytek.update.business.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.entity.IflyDownloadConstants;
import com.iflytek.update.business.entity.InstallConstants;
import com.iflytek.update.download.DownloadConstants;
import com.iflytek.update.download.DownloadErrorCode;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.download.DownloadStatus;
import com.iflytek.update.util.log.Logging;
import com.iflytek.update.util.system.FileManager;
import com.iflytek.update.util.system.SDCardHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 下载管理类
 * 
 */
public class DownloadController {
	private static final String TAG = "ViaFly_DownloadController";

	private DownloadManager mDownloadManager;
	private DownloadBroadcastReceiver mDownloadReceiver;

	private Context mContext;
	private AppConfig mAppConfig;
	/**
	 * Prevents registering or unregistering the receiver twice.
	 */
	private boolean mRegistFlag = false;

	/**
	 * Maps caller-chosen keys to listeners; adding with an existing key replaces the earlier
	 * listener. After construction, only the synchronized methods touch this map.
	 */
	private HashMap<String, OnDownloadStateListener> mDownloadStateListenerMap;

	private static DownloadController mInstance = null;

	/**
	 * Keeps the application context so that the long-lived singleton and its receiver do not hold
	 * on to an Activity.
	 */
	private DownloadController(Context context) {
		mContext = context.getApplicationContext();
		mAppConfig = AppConfig.getAppConfig(context);
		String packageName = context.getApplicationInfo().packageName;
		mDownloadManager = DownloadManager.newInstance(context, mAppConfig,
				packageName, true);
		// The receiver is registered before the listener map is created, and the notify methods
		// check the map for null before using it.
		registerDownloadReceiver();
		mDownloadStateListenerMap = new HashMap<String, OnDownloadStateListener>();
	}

	/**
	 * Not synchronized. The first context passed supplies the application context and AppConfig,
	 * and any context passed later is ignored.
	 */
	public static DownloadController getController(Context context) {
		if (mInstance == null) {
			mInstance = new DownloadController(context);
		}
		return mInstance;
	}

	/**
	 * 注册下载状态回调接口
	 * 
	 * @param key
	 *            listener的key
	 * @param listener
	 *            接口
	 */
	public synchronized void addDownloadStateListener(String key,
			OnDownloadStateListener listener) {
		// A null key is ignored without any message.
		if (key != null) {
			mDownloadStateListenerMap.put(key, listener);
		}
	}

	/**
	 * 移除下载状态回调接口
	 * 
	 * @param key
	 *            listener的key
	 * 
	 */
	public synchronized void removeDownloadStateListener(String key) {
		// Removing a null key or a key that is not present does nothing.
		if (key != null && mDownloadStateListenerMap.containsKey(key)) {
			mDownloadStateListenerMap.remove(key);
		}
	}

	/**
	 * 通知外部模块安装状态变化
	 * 
	 * @param intent
	 *            intent
	 */
	public synchronized void notifyInstallStatusChanged(Intent intent) {
		// Listeners are called in HashMap iteration order, which is unspecified. The instance lock
		// is held for the whole loop.
		if (mDownloadStateListenerMap != null
				&& mDownloadStateListenerMap.size() > 0) {
			Iterator<Map.Entry<String, OnDownloadStateListener>> entries = mDownloadStateListenerMap
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, OnDownloadStateListener> entry = entries.next();
				OnDownloadStateListener listener = entry.getValue();
				listener.installStatusChanged(intent);
			}
		}
	}

	/**
	 * 通知外部模块下载状态变化
	 * 
	 * @param intent
	 *            intent
	 */
	public synchronized void notifyDownloadStatusChanged(Intent intent) {
		if (mDownloadStateListenerMap != null
				&& mDownloadStateListenerMap.size() > 0) {
			Iterator<Map.Entry<String, OnDownloadStateListener>> entries = mDownloadStateListenerMap
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, OnDownloadStateListener> entry = entries.next();
				OnDownloadStateListener listener = entry.getValue();
				listener.downloadStatusChanged(intent);
			}
		}
	}

	/**
	 * 通知外部模块下载错误
	 * 
	 * @param error
	 *            错误代码
	 */
	public synchronized void notifyDownloadError(int error, Intent errorIntent) {
		// When the error is raised inside this class, errorIntent carries the task URL. When it
		// comes from a broadcast, errorIntent is the received intent unchanged.
		if (mDownloadStateListenerMap != null
				&& mDownloadStateListenerMap.size() > 0) {
			Iterator<Map.Entry<String, OnDownloadStateListener>> entries = mDownloadStateListenerMap
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, OnDownloadStateListener> entry = entries.next();
				OnDownloadStateListener listener = entry.getValue();
				listener.downloadError(error, errorIntent);
			}
		}
	}

	/**
	 * Only a null URL is rejected; the post body, folder, file name and title go on to
	 * startDownloadFile as given.
	 */
	public void startPostDownload(int type, String url, byte[] postData,
			String title, String folderPath, String filename) {
		if (url == null) {
			Logging.d(TAG, "startPostDownload | download url is null");
			return;
		}
		Logging.d(TAG, "startDownload | download url is ：" + url);
		startDownloadFile(type, url, postData, folderPath, filename, title);
	}

	/**
	 * With no file name, getFilePath returns just the folder path with a trailing separator, and
	 * that becomes the stored path.
	 */
	public void startDownload(int type, String title, String url,
			String folderPath) {
		if (url == null) {
			Logging.d(TAG, "startDownload | download url is null");
			return;
		}
		Logging.d(TAG, "startDownload | download url is ：" + url);
		startDownloadFile(type, url, null, folderPath, null, title);
	}

	/**
	 * 下载待安装的文件
	 * 
	 * @param url
	 *            下载链接
	 */
	public void startDownloadApp(String title, String url) {
		if (url == null) {
			Logging.d(TAG, "startDownloadApp | download url is null");
			return;
		}
		// Passing no folder makes getFilePath create and use the default download directory from
		// mkDownloadDir.
		startDownloadFile(IflyDownloadConstants.TYPE_APPLICATION, url, null,
				null, null, title);
	}

	/**
	 * 恢复下载任务
	 * 
	 * @param url
	 *            下载链接
	 */
	public void resumeDownloadTask(String url) {
		if (url == null) {
			Logging.d(TAG, "resumeDownloadTask | url is null");
			return;
		}
		DownloadInfo info = queryDownloadTask(url);
		if (info == null) {
			Logging.d(TAG, "resumeDownloadTask | info is null");
		} else {
			// Before resuming, checks that the task's storage folder still exists. If it does not,
			// listeners receive FILE_NOT_FOUND with the task URL, and the task is not resumed.
			boolean result = FileManager.checkFolderExist(info.getType(),
					info.getSpecifiedPath());
			if (!result) {
				Logging.d(TAG, "download error | errorCode = " + result);
				Intent intent = new Intent();
				intent.putExtra(DownloadConstants.EXTRA_URL, info.getUrl());
				this.notifyDownloadError(DownloadErrorCode.FILE_NOT_FOUND, intent);
			} else if (mDownloadManager != null) {
				mDownloadManager.resume(info.getId());
			}
		}
	}

	/**
	 * 恢复所有下载任务
	 * 
	 */
	public void resumeAllDownloadTask() {
		if (mDownloadManager != null) {
			mDownloadManager.resumeAll();
		}
	}

	/**
	 * 重新下载某个下载任务
	 * 
	 * @param url
	 *            下载链接
	 */
	public void restartDownloadTask(String url) {
		if (url == null) {
			Logging.d(TAG, "restartDownloadTask | url is null");
			return;
		}
		// The lookup is needed because the manager restarts tasks by id, not by URL.
		DownloadInfo info = queryDownloadTask(url);
		if (info == null) {
			Logging.d(TAG, "restartDownloadTask | info is null");
		} else {
			if (mDownloadManager != null) {
				mDownloadManager.restart(info.getId());
			}
		}
	}

	/**
	 * 重新下载所有下载任务
	 * 
	 */
	public void restartAllDownloadTask() {
		if (mDownloadManager != null) {
			mDownloadManager.restartAll();
		}
	}

	/**
	 * 删除某个下载任务
	 * 
	 * @param url
	 *            url
	 */
	public void removeDownloadTask(String url) {
		if (url == null) {
			Logging.d(TAG, "removeDownloadTask | url is null");
			return;
		}
		if (mDownloadManager != null) {
			// The manager removes tasks by URL, so no lookup is needed here.
			mDownloadManager.remove(url);
		}
	}

	/**
	 * 删除下载管理中的所有下载任务
	 */
	public void removeAllDownloadTask() {
		if (mDownloadManager != null) {
			mDownloadManager.removeAll();
		}
	}

	/**
	 * 暂停下载
	 * 
	 * @param url
	 *            下载链接
	 */
	public void pauseDownloadTask(String url) {
		if (url == null) {
			Logging.d(TAG, "pauseDownloadTask | url is null");
			return;
		}
		DownloadInfo info = queryDownloadTask(url);
		if (info == null) {
			Logging.d(TAG, "pauseDownloadTask | info is null");
		} else {
			if (mDownloadManager != null) {
				mDownloadManager.pause(info.getId());
			}
		}
	}

	/**
	 * 暂停所有下载任务
	 */
	public void pauseAllDownloadTask() {
		if (mDownloadManager != null) {
			mDownloadManager.pauseAll();
		}
	}

	/**
	 * 查询下载管理中某个下载任务的状态
	 * 
	 * @param url
	 *            下载链接
	 * @return DownloadInfo 下载任务的信息
	 */
	public DownloadInfo queryDownloadTask(String url) {
		// Returns null for a null URL, when there is no manager, or when the manager knows no task
		// for this URL.
		if (url == null) {
			Logging.d(TAG, "queryDownloadTask | url is null");
			return null;
		}
		if (mDownloadManager != null) {
			return mDownloadManager.query(url);
		}
		return null;
	}

	/**
	 * 查询所有下载任务
	 * 
	 * @return ArrayList<DownloadInfo>
	 */
	public ArrayList<DownloadInfo> queryAllDownloadTask() {

		// Stays null, not an empty list, when there is no manager.
		ArrayList<DownloadInfo> infos = null;
		if (mDownloadManager != null) {
			infos = mDownloadManager.queryAll();
		}
		return infos;
	}

	/**
	 * 查询某个下载任务的信息
	 * 
	 * @param downloadId
	 *            下载任务ID
	 * @return DownloadInfo 下载任务的信息
	 */
	public DownloadInfo queryDownloadInfo(long downloadId) {
		if (mDownloadManager != null) {
			return mDownloadManager.query(downloadId);
		} else {
			return null;
		}
	}

	/**
	 * 改变某个下载任务的可见性
	 * 
	 * @param url
	 *            下载链接
	 * @param visibility
	 *            可见性
	 */
	public void changeDownloadTaskVisibility(String url, boolean visibility) {
		if (url == null) {
			Logging.d(TAG, "changeDownloadTaskVisibility | url is null");
			return;
		}
		DownloadInfo info = queryDownloadTask(url);
		if (info == null) {
			Logging.d(TAG, "changeDownloadTaskVisibility | info is null");
		} else {
			if (mDownloadManager != null) {
				mDownloadManager.changeVisibility(info.getId(), url, visibility);
			}
		}
	}

	/**
	 * 改变所有下载任务的可见性
	 * 
	 * @param visibility
	 *            可见性
	 */
	public void changeAllDownloadTaskVisibility(boolean visibility) {
		if (mDownloadManager != null) {
			mDownloadManager.changeAllVisibility(visibility);
		}
	}

	/**
	 * 取消所有的下载通知
	 * 
	 */
	public void cancelAllNotification() {
		if (mDownloadManager != null) {
			mDownloadManager.cancelAllNotification();
		}
	}

	/**
	 * 改变某个下载状态的是否查看
	 * 
	 * @param isView
	 *            true代表已查看
	 */
	public void changeDownloadTaskViewFlag(String url, boolean isView) {
		if (url == null) {
			Logging.d(TAG, "changeDownloadTaskViewFlag | url is null");
			return;
		}
		DownloadInfo info = queryDownloadTask(url);
		if (info == null) {
			Logging.d(TAG, "changeDownloadTaskViewFlag | info is null");
		} else {
			if (mDownloadManager != null) {
				mDownloadManager.changeView(info.getId(), url, isView);
			}
		}
	}

	/**
	 * 设置最大下载任务个数
	 * 
	 * @param maxNum
	 *            个数
	 */
	public void setMaxDownloadTaskNumber(int maxNum) {
		if (mDownloadManager != null) {
			mDownloadManager.setMaxTotalTaskNumber(maxNum);
		}
	}

	/**
	 * 获取最大下载任务个数
	 * 
	 */
	public int getMaxDownloadTaskNumber() {
		if (mDownloadManager != null) {
			return mDownloadManager.getMaxTotalTaskNumber();
		} else {
			return 0;
		}
	}

	/**
	 * 获取所有下载任务数量
	 * 
	 */
	public int getAllDownloadTaskNumber() {
		if (mDownloadManager != null) {
			ArrayList<DownloadInfo> infos = mDownloadManager.queryAll();
			// A null list from the manager counts as zero tasks.
			return infos == null ? 0 : infos.size();
		} else {
			return 0;
		}
	}

	/**
	 * 获取下载完或者下载错误的数据
	 * 
	 * @return List<DownloadInfo>
	 */
	public List<DownloadInfo> getFinishOrErrorTasks() {
		List<DownloadInfo> infos = queryAllDownloadTask();
		List<DownloadInfo> finishOrErrorInfos = new ArrayList<DownloadInfo>();
		if (infos != null) {
			// Keeps tasks that have not yet been viewed and ended either finished or in error. For
			// example, a finished task already marked viewed through changeDownloadTaskViewFlag is
			// left out. The result is never null.
			for (DownloadInfo info : infos) {
				int status = info.getStatus();
				boolean isView = info.isView();
				// 3: 下载成功, 5: 下载失败
				if (isView == false
						&& (status == DownloadStatus.STATUS_FINISHED || status == DownloadStatus.STATUS_ERROR)) {
					finishOrErrorInfos.add(info);
				}
			}
		}

		return finishOrErrorInfos;
	}

	/**
	 * 获取下载错误的数据
	 * 
	 * @return List<DownloadInfo>
	 */
	public List<DownloadInfo> getErrorTasks() {
		List<DownloadInfo> infos = queryAllDownloadTask();
		List<DownloadInfo> errorInfos = new ArrayList<DownloadInfo>();
		if (infos != null) {
			// Uses the same filter as getFinishOrErrorTasks, but keeps only unviewed tasks in the
			// error state. The result is never null.
			for (DownloadInfo info : infos) {
				int status = info.getStatus();
				boolean isView = info.isView();
				// 5: 下载失败
				if (isView == false
						&& (status == DownloadStatus.STATUS_ERROR)) {
					errorInfos.add(info);
				}
			}
		}

		return errorInfos;
	}

	public void updateDownloadTasks() {
		if (mDownloadManager != null) {
			mDownloadManager.updateDownloadTasks();
		}
	}

	/**
	 * 安装下载的应用
	 * 
	 * @param context
	 *            上下文
	 * @param appFilePath
	 *            应用路径
	 */
	public void installDownloadApp(Context context, String appFilePath) {
		// A null or empty path does nothing. NEW_TASK is required because the context passed in
		// need not be an Activity; the controller passes its application context.
		if (!TextUtils.isEmpty(appFilePath)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + appFilePath),
					"application/vnd.android.package-archive");
			context.startActivity(i);
		}
	}

	/**
	 * 文件下载之前的准备工作，获取文件路径
	 * 
	 * @param folderPath
	 *            /sdcard/<Application Name>/download/
	 * 
	 * @param filename
	 *            xxx.xxx
	 * 
	 * @return 文件全路径
	 */
	private String getFilePath(String folderPath, String filename) {
		try {
			// A given folder is created if it is missing. With no folder given, the default
			// directory from mkDownloadDir is used.
			if (!TextUtils.isEmpty(folderPath)) {
				File dir = new File(folderPath);
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
			} else {
				folderPath = mkDownloadDir();
			}
			// Ensures exactly one separator before the file name: "/x/download" and "a.apk" become
			// "/x/download/a.apk".
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			if (filename != null) {
				folderPath = folderPath + filename;
			}
		} catch (Exception e) {
			// If mkDownloadDir returned null, the endsWith call throws and null is returned. Any
			// other exception returns the path as built up to that point.
			Logging.e(TAG, "getFilePath has exception!");
		}
		return folderPath;
	}

	/**
	 * 启动下载文件
	 * 
	 * @param url
	 *            下载链接
	 * @param folderPath
	 *            /data/data/<packagename>/download/
	 * @param filename
	 *            xxx.xxx
	 * @param title
	 *            title
	 * 
	 */
	private void startDownloadFile(int type, String url, byte[] postData,
			String folderPath, String filename, String title) {
		// The path is computed, and any folder created, before the status check, even when the
		// existing task is then resumed instead of added.
		String filePath = getFilePath(folderPath, filename);
		DownloadInfo info = mDownloadManager.query(url);
		Intent intent = new Intent();
		if (info != null) {
			int status = info.getStatus();
			switch (status) {
			// A task that is queued waiting for a free slot is not started again; listeners
			// receive TASK_REACH_LIMIT.
			case DownloadStatus.STATUS_WAITING:
				// 超出最大下载队列，等待中
				Logging.d(TAG, "download task out of max download queue, waiting");
				intent.putExtra(DownloadConstants.EXTRA_URL, url);
				this.notifyDownloadError(DownloadErrorCode.TASK_REACH_LIMIT, intent);
				break;
			// A pending task is left alone; listeners receive EXIST_RUNNING_TASK.
			case DownloadStatus.STATUS_PENDDING:
				// 下载等待状态
				Logging.d(TAG, "download task already exist, download status is pendding");
				intent.putExtra(DownloadConstants.EXTRA_URL, url);
				this.notifyDownloadError(DownloadErrorCode.EXIST_RUNNING_TASK, intent);
				break;
			case DownloadStatus.STATUS_RUNNING:
				// 下载中
				Logging.d(TAG, "download task already exist, download status is running");
				long id = info.getId();
				// Passes isResume true, so for a known type download calls resume on the task's
				// id.
				download(type, url, postData, filePath, title, id, true);
				break;
			case DownloadStatus.STATUS_FINISHED:
				// 下载成功
				if (!TextUtils.isEmpty(info.getFilePath())) {
					File file = new File(info.getFilePath());
					if (file != null && file.exists()
							&& file.length() == info.getTotleBytes()) {
						// A finished application package is installed. Any other type only reports
						// EXIST_FINISH_TASK.
						if (type == IflyDownloadConstants.TYPE_APPLICATION) {
							// 安装应用
							Logging.d(TAG, "install application");
							installDownloadApp(mContext, info.getFilePath());
						} else {
							intent.putExtra(DownloadConstants.EXTRA_URL, url);
							this.notifyDownloadError(DownloadErrorCode.EXIST_FINISH_TASK, intent);
						}
					} else {
						id = info.getId();
						mDownloadManager.restart(id);
					}
				}
				break;
			default:
				// 其他状态，继续下载
				id = info.getId();
				download(type, url, postData, filePath, title, id, true);
				break;
			}
		} else {
			// -1 marks that no stored id exists, and isResume false makes download add a new task.
			download(type, url, postData, filePath, title, -1L, false);
		}

	}

	/**
	 * 下载数据
	 * 
	 * @param type
	 *            类型
	 * @param url
	 *            url
	 * @param postData
	 *            postData
	 * @param storePath
	 *            存储路径
	 * @param title
	 *            title
	 * @param id
	 *            从数据库获取的信息（若数据库里已存在某个下载任务）
	 * @param isResume
	 *            若当前该下载链接在数据库中已经存在，则为true；若不存在，则为false
	 */
	private void download(int type, String url, byte[] postData,
			String storePath, String title, long id, boolean isResume) {

		// Only TYPE_DEFAULT and TYPE_APPLICATION are handled. Any other type neither resumes nor
		// adds, so the call has no effect.
		switch (type) {
		case IflyDownloadConstants.TYPE_DEFAULT:
			// 默认普通下载
			Logging.d(TAG, "start get download default");
			if (isResume) {
				mDownloadManager.resume(id);
			} else {
				// The boolean arguments are the only difference from the add call in the
				// application branch below.
				mDownloadManager.add(title, url, postData, storePath, false,
						false, type, false, true, false);
			}
			break;
		case IflyDownloadConstants.TYPE_APPLICATION:
			// 应用下载
			Logging.d(TAG, "start get download app");
			if (isResume) {
				mDownloadManager.resume(id);
			} else {
				mDownloadManager.add(title, url, postData, storePath, true,
						false, type, true, false, false);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 创建下载目录
	 * 
	 * @return String
	 */
	private String mkDownloadDir() {
		String dirPath = null;
		try {
			// Uses external storage when SDCardHelper reports it available, otherwise the app's
			// private files directory; DEFAULT_DL_SUBDIR is appended in both cases.
			if (SDCardHelper.checkSDCardStatus()) {
				dirPath = SDCardHelper.getExternalStorageDirectory()
						+ IflyDownloadConstants.DEFAULT_DL_SUBDIR;
			} else {
				dirPath = mContext.getFilesDir().getAbsolutePath()
						+ IflyDownloadConstants.DEFAULT_DL_SUBDIR;
			}
			File dir = new File(dirPath);
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			// If an exception occurs after the path was built, the path is still returned even
			// though the directory may not exist. If it occurs before, null is returned.
			e.printStackTrace();
		}
		return dirPath;
	}

	/**
	 * 注册下载回调
	 * 
	 */
	private void registerDownloadReceiver() {
		// Several of these action names are built from AppConfig's package name. This is safe here
		// because the constructor obtains the AppConfig before calling this method.
		if (!mRegistFlag) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_WAITING);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_PENDDING);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_RUNNING);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_STOPPED);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_ERROR);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_FINISHED);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_REMOVED);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_ALLSTOPPED);
			filter.addAction(DownloadConstants.ACTION_DOWNLOAD_ALLREMOVED);
			filter.addAction(InstallConstants.ACTION_INSTALL_START);
			filter.addAction(InstallConstants.ACTION_INSTALL_COMPLETE);
			mDownloadReceiver = new DownloadBroadcastReceiver();
			// Registered without a handler, so onReceive, and with it every listener callback,
			// runs on the main thread.
			mContext.registerReceiver(mDownloadReceiver, filter);
			mRegistFlag = true;
		}
	}

	/**
	 * 取消注册下载回调
	 * 
	 */
	public void unregisterDownloadReceiver() {
		if (mRegistFlag) {
			// registerDownloadReceiver is called only from the constructor, so once unregistered
			// the singleton receives no further broadcasts.
			mContext.unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
			mRegistFlag = false;
		}
	}

	/**
	 * 下载回调类
	 */
	private class DownloadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logging.d(
					TAG,
					"BroadcastReceiver onReceive, intent's action "
							+ intent.getAction());
			filterIntent(intent);
		}
	}

	private void filterIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals(DownloadConstants.ACTION_DOWNLOAD_ERROR)) {
				Logging.d(TAG, "ACTION_DOWNLOAD_ERROR");
				// Error broadcasts carry their code in EXTRA_ERROR_CODE; 0 is used when the extra
				// is absent.
				int errorCode = intent.getIntExtra(DownloadConstants.EXTRA_ERROR_CODE, 0);
				notifyDownloadError(errorCode, intent);
			} else if (action.equals(InstallConstants.ACTION_INSTALL_START)
					|| action.equals(InstallConstants.ACTION_INSTALL_COMPLETE)) {
				Logging.d(TAG, "ACTION INSTALL STATUS CHANGED");
				notifyInstallStatusChanged(intent);
			} else {
				// Every remaining registered action, such as waiting, running, stopped, finished
				// or removed, is passed to downloadStatusChanged.
				Logging.d(TAG, "ACTION DOWNLOAD STATUS CHANGED");
				notifyDownloadStatusChanged(intent);
			}
		}
	}

	/**
	 * 下载状态回调接口
	 * 
	 */
	public static interface OnDownloadStateListener {
		/**
		 * 下载状态变化
		 * 
		 * @param intent
		 *            Intent
		 */
		public void downloadStatusChanged(Intent intent);

		/**
		 * 提供的下载错误回调
		 * 
		 * @param error
		 *            错误码
		 */
		public void downloadError(int error, Intent errorIntent);

		/**
		 * 提供的安装状态回调
		 * 
		 * @param intent
		 *            Intent
		 */
		public void installStatusChanged(Intent intent);
	}
}
