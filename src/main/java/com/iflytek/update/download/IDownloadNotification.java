/*
 * Callback contract that refreshes notifications for one task or for a collection of tasks, and
 * cancels them by task id or all together.
 */
package com.iflytek.update.download;

import java.util.Collection;

public interface IDownloadNotification {

    void updateNotification(Collection<DownloadInfo> downloadTasks);

    void updateNotification(DownloadInfo downloadTask);

    void cancelNotification(long id);

    void cancelAllNotification();

}
