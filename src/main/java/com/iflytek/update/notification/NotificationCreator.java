/*
 * Builds Notification objects for downloads in two forms: a standard title-and-text notice, and a
 * custom RemoteViews layout with a progress bar and a percent label. Both wrap the click intent in
 * a PendingIntent with FLAG_UPDATE_CURRENT, optionally attach a delete intent, and set
 * auto-cancel. The progress form reads colors through NotificationController.getInstance, so
 * NotificationController.newInstance must have been called first.
 */
package com.iflytek.update.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.iflytek.update.util.system.ResouceController;

public class NotificationCreator {
    public static Notification getNotice(Context context, int iconId,
                                         Intent clickIntent, Intent deleteIntent, String title,
                                         String description) {
        ResouceController controller = ResouceController
                .getController(context);
        String noticeTitle = title;
        // An empty or null title falls back to the app_name string resource, and a null click
        // intent becomes an empty Intent so that a PendingIntent can still be built.
        if (TextUtils.isEmpty(title)) {
            noticeTitle = context.getString(controller.getString("app_name"));
        }
        Intent intent = clickIntent;
        if (clickIntent == null) {
            intent = new Intent();
        }
        // The description also serves as ticker text, and the event time is 0.
        Notification notice = new Notification(iconId, description, 0);
        // Request code 0: an existing PendingIntent for an equal Intent is reused with this
        // intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notice.setLatestEventInfo(context, noticeTitle, description, pendingIntent);
        if (deleteIntent != null) {
            // With flags 0, an existing matching PendingIntent is returned unchanged, keeping its
            // old extras, unlike the click intent above.
            notice.deleteIntent = PendingIntent.getActivity(
                    context.getApplicationContext(), 0, deleteIntent, 0);
        }
        // Auto-cancel removes the notification when the user taps it.
        notice.flags |= Notification.FLAG_AUTO_CANCEL;
        return notice;
    }

    public static Notification getNotice(Context context, int iconId,
                                         Intent clickIntent, Intent deleteIntent, String title,
                                         String description, long currentSize, long totleSize) {
        ResouceController controller = ResouceController
                .getController(context);
        // Layout, view ids and the icon are looked up by name through ResouceController, so the
        // layout must contain title, appIcon, showProgress and progress_bar.
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                controller.getLayout("kit_download_notice_layout_down"));
        // The title color comes from the color probe in NotificationController; when the probe
        // found none (UNKNOW_COLOR) the layout's own color is kept.
        contentView.setTextViewText(controller.getId("title"), title);
        NotificationController nc = NotificationController.getInstance();
        if (nc.getDefNotificationTitleColor() != nc.UNKNOW_COLOR) {
            contentView.setTextColor(controller.getId("title"), nc.getDefNotificationTitleColor());
        }
        contentView.setImageViewResource(controller.getId("appIcon"), iconId);
        if (totleSize > 0) {
            // The percent is computed in long arithmetic and truncated. For example, 300 of 800
            // bytes gives 30000 / 800 = 37, shown as "37%".
            int percent = (int) (currentSize * 100 / totleSize);
            contentView.setTextViewText(controller.getId("showProgress"),
                    percent + "%");
            contentView.setProgressBar(controller.getId("progress_bar"), 100,
                    percent, false);
        } else {
            // A total of 0 or less shows an indeterminate bar and leaves the percent label as the
            // layout sets it.
            contentView.setProgressBar(controller.getId("progress_bar"), 100,
                    0, true);
        }
        if (nc.getDefNotificationContentColor() != nc.UNKNOW_COLOR) {
            contentView.setTextColor(controller.getId("showProgress"), nc.getDefNotificationContentColor());
        }
        Notification notice = new Notification(iconId, description, 0);
        Intent intent = clickIntent;
        if (clickIntent == null) {
            intent = new Intent();
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // No standard event info is set here; the custom content view and the click PendingIntent
        // are assigned directly.
        notice.contentIntent = pendingIntent;
        notice.contentView = contentView;
        // The delete intent is wrapped with flags 0 here as well, so an existing matching
        // PendingIntent keeps its old extras.
        if (deleteIntent != null) {
            notice.deleteIntent = PendingIntent.getActivity(
                    context.getApplicationContext(), 0, deleteIntent, 0);
        }
        notice.flags |= Notification.FLAG_AUTO_CANCEL;
        return notice;
    }
}
