/*
 * Handles what happens once a download is complete. install picks the notification step,
 * broadcasts an install-start event, and runs the type-specific installer. Unless that installer
 * reports INSTALL_WAITING_RESULT, it then updates the notification and broadcasts the result.
 * Notification work goes through a DownloadNotification built from the given context, and
 * broadcasts carry the task's id, type, path and url to receivers. Only application packages have
 * an installer here, handed to DownloadController; any other type returns IS_OK with no action.
 */
package com.iflytek.update.business.impl;

import android.content.Context;
import android.content.Intent;

import com.iflytek.update.business.entity.IflyDownloadConstants;
import com.iflytek.update.business.entity.InstallConstants;
import com.iflytek.update.download.DownloadConstants;
import com.iflytek.update.download.DownloadInfo;
import com.iflytek.update.notification.DownloadNotification;
import com.iflytek.update.util.log.Logging;

import java.util.Collection;

public class DownloadPostprocessor
{
    private Context mContext = null;
    private DownloadNotification mNotification;
    /**
     * Log tag for every Logging call in this class.
     */
    private final static String TAG = "ViaFly_DownloadHandlerService";

    public DownloadPostprocessor(Context context)
    {
        mContext = context;
        mNotification = new DownloadNotification(mContext);
    }

    /**
     * 发出安装开始通知
     * 
     * @param info
     */
    private void handleStartInstall(DownloadInfo info)
    {
        mNotification.updateStartInstallNotification(info);
    }

    /**
     * 更新安装结束通知
     * 
     * @param info
     * @param type
     */
    private void handleFinishInstall(DownloadInfo info, int type)
    {
        mNotification.updateFinishInstallNotification(info, type);
    }

    /**
     * 发送安装开始广播
     * 
     * @param info
     */
    public void sendStartInstallBroadcast(DownloadInfo info)
    {
        Intent i = new Intent();
        i.setAction(InstallConstants.ACTION_INSTALL_START);
        // Receivers get only id and type at start; the finish broadcast adds the result, path and
        // url.
        i.putExtra(DownloadConstants.EXTRA_ID, info.getId());
        i.putExtra(DownloadConstants.EXTRA_TYPE, info.getType());
        mContext.sendBroadcast(i);
    }

    public void sendFinishInstallBroadcast(DownloadInfo info, int res)
    {
        Intent i = new Intent();
        i.setAction(InstallConstants.ACTION_INSTALL_COMPLETE);
        // The type goes under EXTRA_INSTALL_TYPE here, while the start broadcast sent it under
        // EXTRA_TYPE.
        i.putExtra(InstallConstants.EXTRA_INSTALL_RESULT, res);
        i.putExtra(InstallConstants.EXTRA_INSTALL_TYPE, info.getType());
        i.putExtra(DownloadConstants.EXTRA_ID, info.getId());
        i.putExtra(DownloadConstants.EXTRA_FILE_PATH, info.getFilePath());
        i.putExtra(DownloadConstants.EXTRA_URL, info.getUrl());

        mContext.sendBroadcast(i);
    }

    /**
     * 动更新状态拦的图标/视图变化 发送安装完成广播
     * 
     * @param info DownloadInfo 类型
     * @param res 安装结果
     */
    private void updateNoticeAndSendBroadcast(DownloadInfo info, int res)
    {
        // The finish notification is shown only for visible tasks; the broadcast goes out either
        // way.
        if (info.isVisibility())
        {
            handleFinishInstall(info, info.getType());
        }
        sendFinishInstallBroadcast(info, res);
    }

    /**
     * 安装，具体的，和应用平台结合的安装方式，在这里定制
     */
    private int installFile(DownloadInfo info)
    {
        String filePath = info.getFilePath();
        int type = info.getType();
        // ret is not reassigned, so every type returns IS_OK.
        int ret = InstallConstants.IS_OK;

        switch (type)
        {
            // 应用安装包
            case IflyDownloadConstants.TYPE_APPLICATION:
                Logging.d(TAG, "install application");
                // The application context is used both to look up the controller and as the
                // install argument.
                DownloadController.getController(mContext.getApplicationContext()).installDownloadApp(
                        mContext.getApplicationContext(), filePath);
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * 删除任务栏上的通知
     */
    public void cancelNotification(long id)
    {
        Logging.d(TAG, "cancelNotification");
        mNotification.cancelNotification(id);
    }

    /**
     * 删除所有任务状态上的通知
     */
    public void cancelAllNotification()
    {
        Logging.d(TAG, "cancelAllNotification");
        mNotification.cancelAllNotification();
    }

    /**
     * 更新任务栏的数据
     * 
     * @param info 代表要更新的数据
     */
    public void updateNotification(DownloadInfo info)
    {
        Logging.d(TAG, "updateNotification | info getstatus = " + info.getStatus());
        mNotification.updateNotification(info);
    }

    /**
     * 更新任务栏所有数据
     * 
     * @param infoList 代表要更新的数据
     */
    public void updateNotification(Collection infoList)
    {
        Logging.d(TAG, "updateNotifications");
        mNotification.updateNotification(infoList);
    }

    /**
     * 安装下载完的任务
     * 
     * @param info
     */
    public void install(DownloadInfo info)
    {
        // 非前台服务
        if (info != null && !info.isForeground())
        {
            // 根据info.getType来判断通知栏
            if (!info.isVisibility() || info.getType() == IflyDownloadConstants.TYPE_APPLICATION)
            {
                // Null info and foreground tasks skip everything in install. Hidden tasks and
                // application packages have their notification removed; other visible tasks switch
                // to a start-install notification.
                cancelNotification(info.getId());
            }
            else
            {
                handleStartInstall(info);
            }

            // Sent for every non-foreground task, whichever notification branch ran.
            sendStartInstallBroadcast(info);

            // 执行各类安装
            int res = installFile(info);

            // 回调状态
            if (res != InstallConstants.INSTALL_WAITING_RESULT)
            {
                // When installFile reports INSTALL_WAITING_RESULT, neither the finish notification
                // nor the finish broadcast is sent here.
                updateNoticeAndSendBroadcast(info, res);
            }
        }
    }
}
