/*
 * Turns the state of download tasks into at most three system notifications, each posted under a
 * fixed id: ACTIVE_ID, FINISH_OR_ERROR_ID or START_INSTALL_ID. updateNotification sorts each
 * DownloadInfo by status and visibility. Visible waiting, pending and running tasks are kept in
 * mAcitiveDownloadInfoMap and merged into one progress notification. Visible failed tasks that
 * have not been viewed are queried again from DownloadController and shown as one failure summary.
 * Each NotificationItem is rendered in updateSingleItem through NotificationFactory and posted
 * through the shared NotificationController, which maps TAG plus a fixed id to a system id. The
 * update methods are synchronized; the cancel methods are not.
 */
package com.iflytek.update.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.entity.IflyDownloadConstants;
import com.iflytek.update.business.impl.DownloadController;
import com.iflytek.update.business.impl.DownloadManager;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.download.DownloadStatus;
import com.iflytek.update.download.IDownloadNotification;
import com.iflytek.update.util.log.Logging;
import com.iflytek.update.util.system.ResouceController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Title: DownloadNotification.java
 * </p>
 * <p>
 * Description: 下载Notification实现
 * </p>
 */
public class DownloadNotification implements IDownloadNotification {

    /**
     * TAG is also the key prefix that NotificationController joins with each fixed id, so it must
     * stay the same for later posts to replace, and cancels to find, earlier ones.
     */
    private static final String TAG = DownloadNotification.class.getSimpleName();
    /**
     * 下载中的notification固定id
     */
    public static final long ACTIVE_ID = 1003;

    /**
     * 下载完成或下载失败的notification固定id
     */
    public static final long FINISH_OR_ERROR_ID = 1001;

    /**
     * 开始安装的notification固定id
     */
    public static final long START_INSTALL_ID = 1002;

    private Context mContext;

    /**
     * This is the process-wide controller: newInstance only builds one on the first call, and that
     * call also makes getInstance non-null for NotificationCreator.
     */
    private NotificationController mNotificationController;

    /**
     * updateActive clears this map and refills it with one ACTIVE_ID entry each time, so it never
     * holds more than that entry.
     */
    private HashMap<Long, NotificationItem> mNotifications;

    private ResouceController mController;

    /**
     * This is the intent action used by the failure summary's click intent: the package name from
     * AppConfig followed by ".settings.main".
     */
    private static String PLUS_MAIN_VIEW = AppConfig.getPackagetName() + ".settings.main";

    /**
     * Holds visible tasks that were waiting, pending or running when stored, keyed by task id.
     * Entries remain until a later update removes them, so readers filter them again with
     * isActiveAndVisible.
     */
    private HashMap<Long, DownloadInfo> mAcitiveDownloadInfoMap;

    /**
     * Visible failed (status 5), not yet viewed downloads; rebuilt from the full task list each
     * time the failure summary is redrawn.
     */
    private HashMap<Long, DownloadInfo> mFinishOrErrorDownloadInfoMap;

    public DownloadNotification(Context context) {
        this.mContext = context;
        this.mNotificationController = NotificationController.newInstance(context);
        this.mNotifications = new HashMap<Long, DownloadNotification.NotificationItem>();
        mController = ResouceController.getController(context);
        mAcitiveDownloadInfoMap = new HashMap<Long, DownloadInfo>();
        mFinishOrErrorDownloadInfoMap = new HashMap<Long, DownloadInfo>();
    }

    /**
     * 移除提示
     *
     * @param notificatonId 提示ID
     */
    public void removeNotificationId(long notificatonId) {
        // Only the id mapping is dropped. The notification already shown is not cancelled, and a
        // later post under the same id may get a different system id.
        mNotificationController.removeNotificationId(TAG, notificatonId);
    }

    public void cancelNotification(long id) {
        Logging.d(TAG, "cancelNotification id = " + id);
        // The fixed ids are cancelled directly. That is why updateFinishOrErrorNotification, which
        // calls this method with ACTIVE_ID and FINISH_OR_ERROR_ID, does not recurse back into the
        // task-id branch.
        if (id == ACTIVE_ID || id == FINISH_OR_ERROR_ID || id == START_INSTALL_ID) {
            mNotificationController.cancelNotification(TAG, id);
        } else {
            // Any other id is treated as a task id: the task leaves both maps and both summaries
            // are redrawn, so the task drops out of whichever notification showed it.
            DownloadInfo info = DownloadManager.getInstance().query(id);
            mAcitiveDownloadInfoMap.remove(id);
            if (info != null && isFinishOrErrorAndVisible(info)) {
                mFinishOrErrorDownloadInfoMap.remove(id);
            }
            updateActiveNotification();// 更新进行中的notification
            updateFinishOrErrorNotification();// 更新完成或失败的notification
        }
    }

    /**
     * 取消所有提示
     */
    public void cancelAllNotification() {
        Logging.d(TAG, "cancelAllNotification");
        // NotificationManager.cancelAll removes every notification of the app, and all id mappings
        // are cleared, including those posted by other classes through the same controller.
        // mAcitiveDownloadInfoMap is not cleared, so the next active update can post the progress
        // notification again.
        mNotificationController.cancelAllNotifications();
        mFinishOrErrorDownloadInfoMap.clear();
    }

    /**
     * <p>Title: updateNotification</p>
     * <p>Description: 创建或者更新一条下载中的Notification</p>
     *
     * @param info 下载任务信息（下载进度、任务状态等）
     */
    @Override
    public synchronized void updateNotification(DownloadInfo info) {
        // The branches are tried in order and the first match wins. For example, a visible task in
        // STATUS_ERROR that has already been viewed fails the first four tests and reaches the
        // last branch. There createActiveNotificationItem returns null for it, so only the active
        // notification is redrawn.
        if (info != null) {
            if (isActiveAndVisible(info)) {
                Logging.d(TAG, "updateNotification | isActiveAndVisible infoId = " + info.getId());
                mAcitiveDownloadInfoMap.put(info.getId(), info);
                updateActiveNotification();// 更新进行中的notification
            } else if (isFinishOrErrorAndVisible(info)) {// 下载完成或下载失败的下载任务状态
                Logging.d(TAG, "updateNotification | isFinishOrErrorAndVisible infoId = " + info.getId());
                mAcitiveDownloadInfoMap.remove(info.getId());
                updateActiveNotification();// 更新进行中的notification
                updateFinishOrErrorNotification();// 更新完成或失败的notification
            } else if (isStoppedAndVisible(info)) {//手动暂停的Notification展示
                Logging.d(TAG, "updateNotification | isStoppedAndVisible infoId = " + info.getId());
                mAcitiveDownloadInfoMap.remove(info.getId());
                // When the stopped task was the last active one, only ACTIVE_ID is cancelled, and
                // the failure summary is not redrawn in this branch.
                if (mAcitiveDownloadInfoMap.size() == 0) {
                    cancelNotification(ACTIVE_ID);
                } else {
                    updateActiveNotification();// 更新进行中的notification
                    updateFinishOrErrorNotification();// 更新完成或失败的notification
                }
            } else if (!info.isVisibility()) {// visibility被改为false了
                // The task id is not one of the fixed ids, so this removes the task from both maps
                // and redraws both summaries.
                cancelNotification(info.getId());
            } else { // 更新进度
                updateActiveNotification();// 更新进行中的notification
                NotificationItem item = createActiveNotificationItem(null, info);
                updateSingleItem(item);
            }
        }
    }

    /**
     * Sets the status on the caller's own object. If that object is also stored in the active map,
     * it no longer passes isActiveAndVisible, so the active redraw skips it.
     * createActiveNotificationItem then posts it under START_INSTALL_ID without a progress bar.
     */
    public synchronized void updateStartInstallNotification(DownloadInfo info) {
        Logging.d(TAG, "updateStartInstallNotification");
        info.setStatus(IflyDownloadConstants.STATUS_START_INSTALL);
        updateActiveNotification();// 更新进行中的notification
        updateFinishOrErrorNotification();// 更新完成或失败的notification
        NotificationItem item = createActiveNotificationItem(null, info);
        updateSingleItem(item);
    }

    public synchronized void updateFinishInstallNotification(DownloadInfo info, int installResult) {
        Logging.d(TAG, "updateFinishInstallNotification");
    }

    /**
     * 更新一组下载任务的Notification
     *
     * @param infos
     */
    @Override
    public synchronized void updateNotification(Collection infos) {
        if (infos != null && !infos.isEmpty()) {
            List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
            for (Object object : infos) {
                DownloadInfo info = (DownloadInfo) object;
                if (isActiveAndVisible(info)) { // 下载中的下载任务状态
                    mAcitiveDownloadInfoMap.put(info.getId(), info);
                } else if (info.isVisibility()) {
                    downloads.add(info);
                } else {// visibility被改为false了
                    cancelNotification(info.getId());
                }
            }
            updateActiveNotification();

            // Items from createActiveNotificationItem carry ACTIVE_ID (START_INSTALL_ID only for
            // status 100), so these posts replace one another and the combined active
            // notification; the last non-null item stays shown.
            for (DownloadInfo info : downloads) {
                NotificationItem item = createActiveNotificationItem(null, info);
                updateSingleItem(item);
            }
        }
    }

    /**
     * An empty list posts nothing and leaves any shown active notification as it was; callers
     * cancel ACTIVE_ID themselves. With several tasks the combined item is taken from the task
     * with the highest id.
     */
    private void updateActive(List<DownloadInfo> downloads) {
        if (!downloads.isEmpty()) {
            mNotifications.clear();
            NotificationItem newItem = null;
            if (downloads.size() > 1) {
                newItem = createMutiActiveNotificationItem(downloads);
            } else {
                DownloadInfo download = downloads.iterator().next();
                Logging.d(TAG, "DownloadInfo type : " + download.getType() + " , visibility : " + download
                        .isVisibility() + " , status : " + download.getStatus());
                newItem = createActiveNotificationItem(null, download);
            }
            mNotifications.put(ACTIVE_ID, newItem);
            // The map was just cleared, so this loop posts only the ACTIVE_ID item; a null item is
            // skipped inside updateSingleItem.
            for (NotificationItem item : mNotifications.values()) {
                Logging.d(TAG, "update download item id : " + item.mId);
                updateSingleItem(item);
            }
        }
    }

    /**
     * 创建下载完成或下载失败的notification
     *
     * @param infos
     */
    private void updateFinishOrError(List<DownloadInfo> infos) {
        // updateFinishOrErrorNotification cancels FINISH_OR_ERROR_ID when there are no failures,
        // so this method only has to post when the list is non-empty.
        if (!infos.isEmpty()) {
            NotificationItem newItem = createMutiFinishOrErrorNotificationItem(infos);
            updateSingleItem(newItem);
        }
    }

    /**
     * The summary uses the same generic failure title and network hint however many tasks failed.
     * It carries no progress bar, and addItem(title, 0, 0) leaves both byte totals at zero.
     */
    private NotificationItem createMutiFinishOrErrorNotificationItem(List<DownloadInfo> downloadInfos) {
        NotificationItem item = null;
        if (downloadInfos == null || downloadInfos.size() < 1) {
            Logging.d(TAG, "createMutiActiveNotification | download info is null or size less 1");
        } else {
            long[] downloadIds = new long[downloadInfos.size()];
            int downloadErrorCount = 0;
            for (int i = 0; i < downloadInfos.size(); i++) {
                downloadIds[i] = downloadInfos.get(i).getId();
                if (downloadInfos.get(i).getStatus() == DownloadStatus.STATUS_ERROR) { // 下载失败
                    downloadErrorCount += 1;
                }
            }
            boolean activeProgress = false;
            Intent deleteIntent = null;
            int icon = mController.getDrawable("icon");
            Intent clickIntent = new Intent(PLUS_MAIN_VIEW);
            // SINGLE_TOP together with CLEAR_TOP brings an existing instance of the target
            // activity to the top instead of stacking another copy.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String title = mContext.getString(mController.getString("download_failed_generic_dlg_title"));
            String description = mContext.getString(mController.getString("download_check_network"));
            item = new NotificationItem();
            item.mId = FINISH_OR_ERROR_ID;
            item.mIconRes = icon;
            item.mDescription = description;
            item.mClickIntent = clickIntent;
            item.mDeleteIntent = deleteIntent;
            item.mActiveProgress = activeProgress;
            item.addItem(title, 0, 0);
        }
        return item;
    }

    /**
     * Example: three active tasks with ids 7, 12 and 9 and titles A, B and C give the title "正在下载B
     * , 共3项". The bytes shown are only B's, because createActiveNotificationItem adds just that
     * one task.
     */
    private NotificationItem createMutiActiveNotificationItem(List<DownloadInfo> downloadInfos) {
        NotificationItem item = null;
        if (downloadInfos == null || downloadInfos.size() < 1) {
            Logging.d(TAG, "createMutiActiveNotification | download info is null or size less 1");
        } else {
            String title = "";
            DownloadInfo lastestInfo = getLastestDownloadInfo(downloadInfos);
            if (lastestInfo != null) {
                if (downloadInfos.size() == 1) {
                    title = "正在下载" + lastestInfo.getTitle();
                } else {
                    title = "正在下载" + lastestInfo.getTitle() + " , 共" + downloadInfos.size() + "项";
                }
                item = createActiveNotificationItem(title, lastestInfo);
            }
        }
        return item;
    }

    /**
     * Returns null for an invisible task and for any inactive status other than STATUS_STOPPED and
     * STATUS_START_INSTALL; updateSingleItem skips null items. A null title means the task's own
     * title is used.
     */
    private NotificationItem createActiveNotificationItem(String title, DownloadInfo download) {
        NotificationItem item = null;
        if (!download.isVisibility()) {
            return item;
        }
        String description = null;
        boolean activeProgress = false;
        Intent clickIntent = null;
        Intent deleteIntent = null;
        int icon = mController.getDrawable("icon");
        int downStatus = download.getStatus();

        // title
        String tempTitle = null;
        if (title == null) {
            tempTitle = download.getTitle();
        } else {
            tempTitle = title;
        }

        // clickIntent
        if (isActiveAndVisible(download)) {
            // description && activeProgress
            icon = android.R.drawable.stat_sys_download;
            // STATUS_WAITING, the third active status, falls through to the last branch and so
            // shows the download_running_paused text.
            if (downStatus == DownloadStatus.STATUS_RUNNING) { // 下载中
                description = mContext.getString(mController.getString("download_running"));
            } else if (downStatus == DownloadStatus.STATUS_PENDDING) { // 等待中
                description = mContext.getString(mController.getString("download_pending"));
            } else {
                description = mContext.getString(mController.getString("download_running_paused"));
            }
            clickIntent = new Intent();
            activeProgress = true;
        } else {
            // Status 4 (manual pause) and 100 (install start) get a notification without a
            // progress bar; every other inactive status yields null.
            if (downStatus == DownloadStatus.STATUS_STOPPED || downStatus == IflyDownloadConstants.STATUS_START_INSTALL) { // 已暂停或开始安装
                clickIntent = new Intent();
            } else {
                return null;
            }
        }
        item = new NotificationItem();
        // The start-install notification gets its own id so it can be shown beside the progress
        // notification instead of replacing it.
        item.mId = downStatus == IflyDownloadConstants.STATUS_START_INSTALL ? START_INSTALL_ID : DownloadNotification.ACTIVE_ID;
        item.mIconRes = icon;
        item.mDescription = description;
        item.mClickIntent = clickIntent;
        item.mDeleteIntent = deleteIntent;
        item.mActiveProgress = activeProgress;
        // Only the byte counts of this one task are added. When its total is not positive they are
        // skipped, so the total stays 0.
        item.addItem(tempTitle, download.getCurrentBytes(), download.getTotleBytes());
        return item;
    }

    /**
     * Titles are joined as the first, ", ", the second, then "..." when more than two were added.
     * For example, items A, B and C give "A, B...". Every item built in this class receives a
     * single addItem call, so here the title is just that one entry.
     */
    private void updateSingleItem(NotificationItem item) {
        if (item != null) {
            StringBuilder titleSb = new StringBuilder(item.mTitles[0]);
            if (item.mTitleCount > 1) {
                // append title
                titleSb.append(", ");
                titleSb.append(item.mTitles[1]);
                if (item.mTitleCount > 2) {
                    titleSb.append("...");
                }
            }
            // total
            if (item.mActiveProgress && item.mTotalTotal <= 0) {
                item.mDescription = mContext.getString(mController.getString("download_running_paused"));
            }
            String title = titleSb.toString();
            Logging.d(TAG, "NotificationItem title : " + title + " , description : "
                    + item.mDescription + " , id : " + item.mId + ", running : " + item.mActiveProgress);
            Notification notification = null;
            if (item.mActiveProgress) {
                notification = NotificationFactory.getNotice(mContext, item.mIconRes,
                        item.mClickIntent, item.mDeleteIntent, title, item.mDescription, item.mTotalCurrent, item.mTotalTotal);
            } else {
                notification = NotificationFactory.getNotice(mContext, item.mIconRes,
                        item.mClickIntent, item.mDeleteIntent, title, item.mDescription);
            }
            // Posting again under the same fixed id replaces the previous notification instead of
            // adding a new one.
            mNotificationController.postNotification(TAG, item.mId, notification);
        }
    }

    /**
     * 更新正在下载中的Notification
     */
    private void updateActiveNotification() {
        // Stored entries can stop passing the filter after they were stored, for example after
        // updateStartInstallNotification changes a status. If none pass, updateActive receives an
        // empty list and the old active notification stays.
        if (!mAcitiveDownloadInfoMap.isEmpty()) {
            List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
            Iterator<DownloadInfo> iterator = mAcitiveDownloadInfoMap.values().iterator();
            while (iterator.hasNext()) {
                DownloadInfo info = iterator.next();
                if (isActiveAndVisible(info)) {
                    infos.add(info);
                }
            }
            Logging.d(TAG, "active download size : " + infos.size());
            updateActive(infos);
        }
    }

    /**
     * 更新所有下载完成或失败的Notification
     */
    private void updateFinishOrErrorNotification() {
        // This tests the raw map size, not the filtered count. An entry that no longer passes
        // isActiveAndVisible but is still stored keeps ACTIVE_ID from being cancelled here.
        if (mAcitiveDownloadInfoMap.size() == 0) {
            Logging.d(TAG, "active download task is 0, remove active notification");
            cancelNotification(ACTIVE_ID);
        }
        // Requeries all tasks, so the summary reflects every current failure and goes once none is left.
        getFinishOrErrorHashMap();
        if (mFinishOrErrorDownloadInfoMap.isEmpty()) {
            cancelNotification(FINISH_OR_ERROR_ID);
        } else {
            List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
            Iterator<DownloadInfo> iterator = mFinishOrErrorDownloadInfoMap.values().iterator();
            while (iterator.hasNext()) {
                DownloadInfo info = iterator.next();
                if (isFinishOrErrorAndVisible(info)) {
                    infos.add(info);
                }
            }
            Logging.d(TAG, "finish or error download size : " + infos.size());
            updateFinishOrError(infos);
        }
    }

    /**
     * 下载中的下载任务状态
     *
     * @param info
     * @return
     */
    private boolean isActiveAndVisible(DownloadInfo info) {
        // Only visible tasks in STATUS_WAITING, STATUS_PENDDING or STATUS_RUNNING count as active.
        int downStatus = info.getStatus();
        return info.isVisibility() && (downStatus == DownloadStatus.STATUS_WAITING
                || downStatus == DownloadStatus.STATUS_PENDDING || downStatus == DownloadStatus.STATUS_RUNNING);
    }

    /**
     * 下载完成或下载失败的下载任务状态
     *
     * @param info
     * @return
     */
    private boolean isFinishOrErrorAndVisible(DownloadInfo info) {
        // Only visible tasks in STATUS_ERROR whose isView is false match; no completion status is
        // tested.
        if (info.isVisibility()) {
            int downStatus = info.getStatus();
            boolean isView = info.isView();
            if (!isView && downStatus == DownloadStatus.STATUS_ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为手动暂停的
     */
    public boolean isStoppedAndVisible(DownloadInfo info) {
        return info.isVisibility() && (info.getStatus() == DownloadStatus.STATUS_STOPPED);
    }

    /**
     * 获取最新的下载任务DownloadInfo
     *
     * @param infos
     * @return
     */
    private DownloadInfo getLastestDownloadInfo(List<DownloadInfo> infos) {
        // The search keeps the largest id and starts from 0, so tasks with ids of 0 or below are
        // never picked. If every id is 0 or below, the result is null and no combined item is
        // built.
        DownloadInfo info = null;
        if (infos != null && infos.size() != 0) {
            long lastestId = 0;
            for (DownloadInfo download : infos) {
                long id = download.getId();
                if (id > lastestId) {
                    lastestId = id;
                    info = download;
                }
            }
        }
        return info;
    }

    /**
     * 获取所有的需要显示在Notification中的下载完成或失败的下载任务
     */
    private void getFinishOrErrorHashMap() {
        // The map is cleared first, so a null or empty task list from DownloadController leaves it
        // empty, and the caller then cancels the failure summary.
        if (mFinishOrErrorDownloadInfoMap != null) {
            mFinishOrErrorDownloadInfoMap.clear();
        }
        ArrayList<DownloadInfo> infos = DownloadController.getController(mContext).queryAllDownloadTask();
        if (infos != null && infos.size() > 0) {
            for (DownloadInfo info : infos) {
                if (isFinishOrErrorAndVisible(info)) {
                    mFinishOrErrorDownloadInfoMap.put(info.getId(), info);
                }
            }
        }
    }

    /**
     * Accumulates what one notification shows: summed bytes, at most two distinct titles, and a
     * count of titles added.
     */
    static class NotificationItem {
        long mId;
        int mIconRes;
        String mDescription;
        Intent mClickIntent;
        Intent mDeleteIntent;
        boolean mActiveProgress;

        long mTotalCurrent = 0;
        long mTotalTotal = 0;

        int mTitleCount = 0;
        String[] mTitles = new String[2];
        String mPausedText = null;

        /**
         * Example: addItem("A", 10, 100) and then addItem("a", 5, 50) give totals of 15 and 150
         * with mTitleCount 1. The second title matches the first ignoring case, so it returns
         * before counting. After two titles are stored, further titles are only counted, which
         * triggers the "..." in updateSingleItem.
         */
        public void addItem(String itemTitle, long itemCurrent, long itemTotal) {
            if (itemTotal > 0) {
                mTotalTotal += itemTotal;
                mTotalCurrent += itemCurrent;
            }
            if (mTitleCount < 2) {
                if (mTitleCount > 0 && mTitles[0].equalsIgnoreCase(itemTitle)) {
                    return;
                }
                mTitles[mTitleCount] = itemTitle;
            }
            mTitleCount++;
        }
    }
}
