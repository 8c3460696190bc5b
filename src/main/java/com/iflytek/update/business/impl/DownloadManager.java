/*
 * Acts as a process-wide entry point for download tasks. Commands such as add, pause, resume,
 * restart, remove and the visibility or foreground changes are each packed into an Intent naming
 * DownloadService. Each one carries an EXTRA_ACTION value plus the task's id, url or flags, and is
 * handed to startService, so the work runs later in that service. Reads go the other way, straight
 * to the DownloadTaskDatabase, which is closed after each query. newInstance must run before
 * getInstance returns anything but null, and only the first call's arguments take effect. Task
 * limits and two notification flags are kept here as plain settings for other code to read.
 */
package com.iflytek.update.business.impl;

import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;

import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.entity.IflyDownloadConstants;
import com.iflytek.update.download.DownloadConstants;
import com.iflytek.update.download.DownloadErrorCode;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.download.DownloadStatus;
import com.iflytek.update.download.DownloadTaskDatabase;
import com.iflytek.update.util.system.FileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理器
 */
public class DownloadManager
{
    // 添加下载队列成功
    public static final int DOWNLOAD_READY = 0;

    /**
     * Fallback used whenever no positive limit was set, both for the total limit and for each
     * per-type limit.
     */
    private static final int DEFAULT_MAX_TASK_NUMBER = 20;

    /**
     * Shared instance; set once by the first newInstance call and returned unchanged by every
     * later call.
     */
    private static DownloadManager mInstance = null;

    private Context mContext;
    private AppConfig mAppConfig;
    private String mPackageName;
    private DownloadTaskDatabase mDownloadTaskDatabase;
    /**
     * Zero until setMaxTotalTaskNumber runs; getMaxTotalTaskNumber treats zero or less as unset.
     */
    private int mMaxTotalNumber;
    /**
     * Per-type limits keyed by task type; allocated on the first setMaxTaskNumber call, so null
     * means no type has a limit yet.
     */
    private SparseIntArray mTaskMaxNumber;
    private boolean mMergeNotification = false;
    private boolean mHandleNotification = false;

    private DownloadManager(Context context, AppConfig appConfig, String packageName)
    {
        // Keeps the application context so a short-lived component passed in as context is not
        // held by the long-lived singleton.
        mContext = context.getApplicationContext();
        mAppConfig = appConfig;
        mPackageName = packageName;
        // The database is built from the context exactly as passed, not from the application
        // context kept above.
        mDownloadTaskDatabase = new DownloadTaskDatabase(context);
    }

    /**
     * Creates the singleton on the first call only; later calls ignore all four arguments and
     * return the existing instance. When checkDate is true on that first call, the database's
     * checkDate runs once right after construction.
     */
    public static DownloadManager newInstance(Context context, AppConfig appConfig, String packageName, boolean checkDate)
    {
        if (mInstance == null)
        {
            mInstance = new DownloadManager(context, appConfig, packageName);

            // mInstance was assigned just above, so in practice only checkDate decides this
            // branch.
            if (checkDate && null != mInstance)
            {
                mInstance.getDownloadTaskDatabase().checkDate();
            }
        }
        return mInstance;
    }

    /**
     * Returns null until newInstance has been called once.
     */
    public static DownloadManager getInstance()
    {
        return mInstance;
    }

    public DownloadTaskDatabase getDownloadTaskDatabase()
    {
        return mDownloadTaskDatabase;
    }

    public AppConfig getAppConfig()
    {
        return mAppConfig;
    }

    /**
     * Example: after setMaxTotalTaskNumber(5) this returns 5; before any set, or after setting 0
     * or -3, it returns 20.
     */
    public int getMaxTotalTaskNumber()
    {
        return (mMaxTotalNumber > 0) ? mMaxTotalNumber : DEFAULT_MAX_TASK_NUMBER;
    }

    /**
     * Non-positive input is stored as the default 20 rather than kept, so after any call here the
     * getter's fallback is not reached.
     */
    public void setMaxTotalTaskNumber(int max)
    {
        if (max > 0)
        {
            mMaxTotalNumber = max;
        }
        else
        {
            mMaxTotalNumber = DEFAULT_MAX_TASK_NUMBER;
        }
    }

    /**
     * SparseIntArray.get returns 0 for a missing key, which, like any value of 0 or less, falls
     * back to 20. Example: after setMaxTaskNumber(2, 3), type 2 gives 3 and type 7 gives 20.
     */
    public int getMaxTaskNumber(int type)
    {
        int ret = 0;

        if (mTaskMaxNumber == null)
        {
            ret = DEFAULT_MAX_TASK_NUMBER;
        }
        else
        {
            ret = mTaskMaxNumber.get(type);
            if (ret <= 0)
            {
                ret = DEFAULT_MAX_TASK_NUMBER;
            }
        }

        return ret;
    }

    /**
     * Stores the number as given, even zero or negative; the getter turns those into the default
     * on read. A later call for the same type overwrites the earlier value.
     */
    public void setMaxTaskNumber(int type, int number)
    {
        if (mTaskMaxNumber == null)
        {
            mTaskMaxNumber = new SparseIntArray();
        }

        mTaskMaxNumber.put(type, number);
    }

    /**
     * Variant that also passes a redirect url; no title, post data, cover or clear-database extras
     * are set, so the service receives the intent without them.
     */
    public void add(String url, String filePath, boolean visibility, boolean foreground, int type, boolean allowRange,
            String redirectUrl)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_ADD);
        i.putExtra(DownloadConstants.EXTRA_URL, url);
        i.putExtra(DownloadConstants.EXTRA_FILE_PATH, filePath);
        i.putExtra(DownloadConstants.EXTRA_VISIBILITY, visibility);
        i.putExtra(DownloadConstants.EXTRA_FOREGROUND, foreground);
        i.putExtra(DownloadConstants.EXTRA_TYPE, type);
        i.putExtra(DownloadConstants.EXTRA_REDIRECT_URL, redirectUrl);
        i.putExtra(DownloadConstants.EXTRA_RANGE, allowRange);

        mContext.startService(i);
    }

    /**
     * Same intent as the redirect variant above, minus EXTRA_REDIRECT_URL.
     */
    public void add(String url, String filePath, boolean visibility, boolean foreground, int type, boolean allowRange)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_ADD);
        i.putExtra(DownloadConstants.EXTRA_URL, url);
        i.putExtra(DownloadConstants.EXTRA_FILE_PATH, filePath);
        i.putExtra(DownloadConstants.EXTRA_VISIBILITY, visibility);
        i.putExtra(DownloadConstants.EXTRA_FOREGROUND, foreground);
        i.putExtra(DownloadConstants.EXTRA_TYPE, type);
        i.putExtra(DownloadConstants.EXTRA_RANGE, allowRange);

        mContext.startService(i);
    }

    /**
     * 添加下载任务
     * 
     * @param title 应用名称
     * @param url 下载url
     * @param postData 请求post参数
     * @param filePath 文件下载到本地的绝对路径，包含文件名
     * @param visibility 是否在通知栏显示
     * @param foreground 是否是服务
     * @param type 文件类型
     * @param allowRange true:允许断点续传, false:不允许断点续传
     */
    public void add(String title, String url, byte[] postData, String filePath, boolean visibility,
            boolean foreground, int type, boolean allowRange, boolean isCover, boolean clearDB)
    {
        // isCover and clearDB travel as EXTRA_COVER and EXTRA_DELETE_DB; nothing in this class
        // acts on them.
        Intent i = new Intent(mContext, DownloadService.class);

        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_ADD);

        i.putExtra(DownloadConstants.EXTRA_URL, url);
        i.putExtra(DownloadConstants.EXTRA_POST_DATA, postData);
        i.putExtra(DownloadConstants.EXTRA_FILE_PATH, filePath);
        i.putExtra(DownloadConstants.EXTRA_VISIBILITY, visibility);
        i.putExtra(DownloadConstants.EXTRA_FOREGROUND, foreground);
        i.putExtra(DownloadConstants.EXTRA_TYPE, type);
        i.putExtra(DownloadConstants.EXTRA_TITLE, title);
        i.putExtra(DownloadConstants.EXTRA_RANGE, allowRange);
        i.putExtra(DownloadConstants.EXTRA_COVER, isCover);
        i.putExtra(DownloadConstants.EXTRA_DELETE_DB, clearDB);

        mContext.startService(i);
    }

    /**
     * Asks the service to resume one task by its database id; no check is made here that the id
     * exists.
     */
    public void resume(long id)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_RESUME);
        i.putExtra(DownloadConstants.EXTRA_ID, id);

        mContext.startService(i);
    }

    /**
     * 将所有在队列中和暂停的任务加入的下载等待队列中
     */
    public void resumeAll()
    {
        // 判空
        List<DownloadInfo> infos = queryAll();
        // Skips starting the service when the database holds no tasks; queryAll has already closed
        // the database before this check.
        if (infos == null || infos.isEmpty())
        {
            return;
        }

        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_RESUME_ALL);

        mContext.startService(i);
    }

    /**
     * Same extras as resume(long), but with the restart action value.
     */
    public void restart(long id)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_RESTART);
        i.putExtra(DownloadConstants.EXTRA_ID, id);

        mContext.startService(i);
    }

    /**
     * 删除下载队列里面的所有下载信息，并重新下载
     */
    public void restartAll()
    {
        // Unlike resumeAll, sends its intent without first checking the database for tasks.
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_RESTART_ALL);

        mContext.startService(i);
    }

    public void pause(long id)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_PAUSE);
        i.putExtra(DownloadConstants.EXTRA_ID, id);

        mContext.startService(i);
    }

    /**
     * 暂停所有下载任务，队列和等待队列中的任务均被加入到暂停队列中并不再处理
     */
    public void pauseAll()
    {
        Intent i = new Intent(mContext, DownloadService.class);
        // Action 13 carries no id, so it covers all tasks.
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_PAUSE_ALL);

        mContext.startService(i);
    }

    /**
     * Removes by id and leaves EXTRA_URL unset; the url overload below sends the same action with
     * EXTRA_URL and no EXTRA_ID.
     */
    public void remove(long id)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_REMOVE);
        i.putExtra(DownloadConstants.EXTRA_ID, id);

        mContext.startService(i);
    }

    public void remove(String url)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_REMOVE);
        i.putExtra(DownloadConstants.EXTRA_URL, url);

        mContext.startService(i);
    }

    /**
     * 删除下载队列里面的所有下载信息
     */
    public void removeAll()
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_REMOVE_ALL);

        mContext.startService(i);
    }

    /**
     * 动更新状态拦的图标/视图变化
     * 
     * @param id 需要更新的任务id
     * @param url 需要更新的任务url
     * @param visibility true显示，false隐藏
     */
    public void changeVisibility(long id, String url, boolean visibility)
    {
        // Both the id and the url go along with the new visibility value.
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_CHANGE_VISIBILITY);
        i.putExtra(DownloadConstants.EXTRA_ID, id);
        i.putExtra(DownloadConstants.EXTRA_URL, url);
        i.putExtra(DownloadConstants.EXTRA_VISIBILITY, visibility);

        mContext.startService(i);
    }

    /**
     * 更改所有下载的任务，无论是在等待队列中还是暂停队列中,通知栏图标/视图的统一动态变化
     * 
     * @param visibility true显示，false隐藏
     */
    public void changeAllVisibility(boolean visibility)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_CHANGE_ALL_VISIBILITY);
        i.putExtra(DownloadConstants.EXTRA_VISIBILITY, visibility);

        mContext.startService(i);
    }

    /**
     * 删除通知栏上的下载图标/下载视图
     */
    public void cancelAllNotification()
    {
        Intent i = new Intent(mContext, DownloadService.class);
        // Takes its action constant from IflyDownloadConstants rather than DownloadConstants, as
        // updateDownloadTasks does.
        i.putExtra(DownloadConstants.EXTRA_ACTION, IflyDownloadConstants.ACTION_CANCEL_ALL_NOTIFICATION);

        mContext.startService(i);
    }

    public void changeForeground(long id, String url, boolean foreground)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_CHANGE_FOREGROUND);
        i.putExtra(DownloadConstants.EXTRA_ID, id);
        i.putExtra(DownloadConstants.EXTRA_URL, url);
        i.putExtra(DownloadConstants.EXTRA_FOREGROUND, foreground);

        mContext.startService(i);
    }

    /**
     * 更改所有下载任务为前台服务,无论是在等待队列中还是暂停队列中
     * 
     * @param foreground true前台服务，false后台服务
     */
    public void changeAllForeground(boolean foreground)
    {
        // Sends the same action value as changeForeground, but without EXTRA_ID or EXTRA_URL.
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_CHANGE_FOREGROUND);
        i.putExtra(DownloadConstants.EXTRA_FOREGROUND, foreground);

        mContext.startService(i);
    }

    /**
     * 修改是否查看结果
     * 
     * @param id 任务id
     * @param url 任务url
     * @param isView true查看结果，false不查看结果
     */
    public void changeView(long id, String url, boolean isView)
    {
        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, DownloadConstants.ACTION_VALUE_CHANGE_VIEW);
        i.putExtra(DownloadConstants.EXTRA_ID, id);
        i.putExtra(DownloadConstants.EXTRA_URL, url);
        i.putExtra(DownloadConstants.EXTRA_VIEW, isView);

        mContext.startService(i);
    }

    /**
     * 查询所有下载项
     * 
     * @return 下载项列表
     */
    public ArrayList<DownloadInfo> queryAll()
    {
        // Closes the database after every read, so no handle stays open between calls; callers
        // such as resumeAll still guard against a null or empty list.
        ArrayList<DownloadInfo> list = mDownloadTaskDatabase.queryAll();
        mDownloadTaskDatabase.close();
        return list;
    }

    /**
     * 根据url查询下载项信息
     * 
     * @param url 要查询的下载任务的url，本地url
     * @return down 下载项对象,通过DownloadInfo的对象把相关信息进行返回
     */
    public DownloadInfo query(String url)
    {
        // Returns whatever queryByUrl yields; checkDownloadDB relies on a non-null result meaning
        // a task already exists for the url.
        DownloadInfo down = mDownloadTaskDatabase.queryByUrl(url);
        mDownloadTaskDatabase.close();
        return down;
    }

    /**
     * 根据id获取下载项
     * 
     * @param id 需要查询的任务的id
     * @return down 下载项对象
     */
    public DownloadInfo query(long id)
    {
        DownloadInfo down = mDownloadTaskDatabase.queryById(id);
        mDownloadTaskDatabase.close();
        return down;
    }

    /**
     * 检查文件位置是否存在，查询下载数据库
     */
    public int checkDownload(String url, String filePath)
    {
        // DOWNLOAD_OK is overwritten on both paths below, so it only serves as a starting value.
        int ret = DownloadErrorCode.DOWNLOAD_OK;

        // 只检查文件夹是否存在即可
        if (FileManager.checkFolderExist(IflyDownloadConstants.TYPE_DEFAULT, filePath))
        {
            // A valid folder with no task for the url yields DOWNLOAD_OK; a missing folder yields
            // FILE_NOT_FOUND without touching the database.
            ret = checkDownloadDB(url);
        }
        else
        {
            // 文件路径无效
            ret = DownloadErrorCode.FILE_NOT_FOUND;
        }

        return ret;
    }

    /**
     * 更新正在下载的任务
     */
    public void updateDownloadTasks()
    {
        // 判空
        List<DownloadInfo> infos = queryAll();
        // Same empty guard as resumeAll: no tasks in the database means no intent is sent.
        if (infos == null || infos.isEmpty())
        {
            return;
        }

        Intent i = new Intent(mContext, DownloadService.class);
        i.putExtra(DownloadConstants.EXTRA_ACTION, IflyDownloadConstants.ACTION_UPDATE_TASK);

        mContext.startService(i);
    }

    /**
     * 查询该url是否在下载队列中
     */
    public int checkDownloadDB(String url)
    {
        int ret = DownloadErrorCode.DOWNLOAD_OK;

        DownloadInfo down = query(url);

        if (down != null)
        {
            // Maps the stored status to a code: running gives EXIST_RUNNING_TASK, stopped or error
            // gives EXIST_STOPPED_TASK, and any other status gives EXIST_TASK. DOWNLOAD_OK is
            // returned only when no task matches the url.
            switch (down.getStatus())
            {
                case DownloadStatus.STATUS_RUNNING:
                    ret = DownloadErrorCode.EXIST_RUNNING_TASK;
                    break;
                case DownloadStatus.STATUS_STOPPED:
                case DownloadStatus.STATUS_ERROR:
                    ret = DownloadErrorCode.EXIST_STOPPED_TASK;
                    break;
                default:
                    ret = DownloadErrorCode.EXIST_TASK;
                    break;
            }
        }

        return ret;
    }

    /**
     * 设置是否作结合处理
     * 
     * @param mergeNotification
     */
    public void setMergeNotification(boolean mergeNotification)
    {
        // Only stored here; other code reads it back through isMergeNotification.
        this.mMergeNotification = mergeNotification;
    }

    /**
     * 判断是否要作结合处理
     * 
     * @return boolean
     */
    public boolean isMergeNotification()
    {
        return mMergeNotification;
    }

    /**
     * 设置是否进行默认处理
     * 
     * @param isHandleNotification
     */
    public void setHandleNotification(boolean isHandleNotification)
    {
        // Only stored here; other code reads it back through isHandleNotification.
        this.mHandleNotification = isHandleNotification;
    }

    /**
     * 判断是否需要默认处理
     * 
     * @return boolean
     */
    public boolean isHandleNotification()
    {
        return mHandleNotification;
    }

    /**
     * Package name passed to the first newInstance call.
     */
    public String getPackageName()
    {
        return mPackageName;
    }
}
