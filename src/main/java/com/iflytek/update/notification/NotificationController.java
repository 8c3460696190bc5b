/*
 * Wraps the system NotificationManager so callers can post, replace and cancel notifications by a
 * class name and a long id. The pair is joined into a string key that maps to the int id used by
 * the system. It is a lazy singleton: newInstance builds it from the first context it is given,
 * and getInstance returns null until then. It also probes the default text colors of the platform
 * notification layout once, and NotificationCreator reads them for its custom progress view.
 */
package com.iflytek.update.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.update.util.log.Logging;

import java.util.HashMap;
import java.util.Random;

/**
 * <p>
 * Title: NotificationController
 * </p>
 * <p>
 * Description: notification管理类
 * </p>
 */
public class NotificationController {
    private static final String TAG = NotificationController.class.getSimpleName();
    private static NotificationController mInstance = null;

    private Context mContext;

    private Random mRandom;

    private NotificationManager mNotificationManager;

    /**
     * Maps the key, class name followed by the decimal id (for example
     * "DownloadNotification1003"), to the int id given to NotificationManager.
     */
    private HashMap<String, Integer> mNotificationMap;

    private NotificationController(Context context) {
        super();
        mContext = context;
        mRandom = new Random();
        mNotificationMap = new HashMap<String, Integer>();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationController newInstance(Context context) {
        if (mInstance == null)
            mInstance = new NotificationController(context);
        return mInstance;
    }

    /**
     * 获取NotificationController实例
     *
     * @return NotificationController的唯一实例，该方法调用前需要先调用newInstance
     */
    public static NotificationController getInstance() {
        return mInstance;
    }

    /**
     * 创建一个notification ID
     *
     * @param clsName       类名
     * @param notificatonId 提示ID
     * @return 创建的提示ID
     */
    public int generateId(String clsName, long notificatonId) {
        // A known key returns its stored id. A new key first tries the id cast to int and draws
        // random ints until one is not used by another key. For example, 1003 under a second class
        // name gets a random id. The mapping is stored as a side effect, even when the caller only
        // wants to cancel.
        String key = clsName + notificatonId;
        Integer id = mNotificationMap.get(key);
        if (id == null) {
            int newId = (int) notificatonId;
            while (mNotificationMap.containsValue(newId)) {
                newId = mRandom.nextInt();
            }
            mNotificationMap.put(key, newId);
            return newId;
        }
        return id;
    }

    /**
     * Notification map是否为空
     *
     * @return 是否为空
     */
    public boolean isEmpty() {
        return mNotificationMap == null ? true : mNotificationMap.isEmpty();
    }

    /**
     * 移除提示
     *
     * @param clsName       类名
     * @param notificatonId 提示ID
     */
    public void removeNotificationId(String clsName, long notificatonId) {
        String key = clsName + notificatonId;
        mNotificationMap.remove(key);
    }

    /**
     * 移除所有提示id
     */
    public void removeAllNotificationId() {
        mNotificationMap.clear();
    }

    /**
     * 创建一个notification
     *
     * @param clsName          类名
     * @param notificationItem 提示项
     */
    public void postNotification(String clsName, NotificationItem notificationItem) {
        Logging.d(TAG, "postNotification");
        // Reusing the same class name and id reuses the stored int, so notify replaces the earlier
        // notification.
        int notificationId = generateId(clsName, notificationItem.getId());
        mNotificationManager.notify(notificationId, notificationItem.getNotification(mContext));
    }

    public void postNotification(String clsName, long id, Notification notification) {
        Logging.d(TAG, "postNotification");
        int notificationId = generateId(clsName, id);
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * 清除指定id的提示
     *
     * @param clsName       类名
     * @param notificatonId 提示ID
     */
    public void cancelNotification(String clsName, long notificatonId) {
        Logging.d(TAG, "cancelNotification id = " + notificatonId);
        // The id the key was posted with is cancelled, then the mapping is dropped.
        int nmId = generateId(clsName, notificatonId);
        removeNotificationId(clsName, notificatonId);
        // When the key was never posted, generateId above has just created a mapping, so this
        // cancels the id cast to int or a free random int.
        mNotificationManager.cancel(nmId);
    }

    /**
     * 清除所有提示
     */
    public void cancelAllNotifications() {
        Logging.d(TAG, "cancelAllNotifications");
        // The mappings are cleared together with cancelAll, so later posts start again from their
        // cast ids.
        removeAllNotificationId();
        mNotificationManager.cancelAll();
    }

    /**
     * The probe flag is set after the first attempt whether or not colors were found, so the probe
     * runs once per instance. Colors it did not find stay 0, which equals UNKNOW_COLOR.
     */
    private boolean mGetTitleColor = false;
    private int mDefTitleColor;
    private int mDefContentColor;
    private final String TEST_NOTIFICATION_TITLE = "TEST_TITLE";
    private final String TEST_NOTIFICATION_CONTENT = "TEST_CONTENT";
    public final int UNKNOW_COLOR = 0;

    /**
     * 获取Notification的标题颜色
     */
    public int getDefNotificationTitleColor() {
        if (!mGetTitleColor) {
            getNotificationColor();
            mGetTitleColor = true;
        }
        return mDefTitleColor;
    }

    /**
     * 获取Notification的内容颜色
     */
    public int getDefNotificationContentColor() {
        if (!mGetTitleColor) {
            getNotificationColor();
            mGetTitleColor = true;
        }
        return mDefContentColor;
    }

    /**
     * 获取Notification的颜色
     */
    private void getNotificationColor() {
        try {
            // Builds a throwaway notification containing the two marker strings, inflates its
            // standard content view into a temporary layout, and reads the colors of the text
            // views that show those markers. Any exception leaves the colors at 0.
            Notification ntf = new Notification();
            ntf.setLatestEventInfo(mContext, TEST_NOTIFICATION_TITLE, TEST_NOTIFICATION_CONTENT, null);

            LinearLayout group = new LinearLayout(mContext);
            ViewGroup event = (ViewGroup) ntf.contentView.apply(mContext, group);
            getTextColor(event);
        } catch (Exception e) {
        }
    }

    /**
     * Walks the view tree depth first. A TextView whose text equals a marker supplies the default
     * color of its color state list, and nested groups are searched recursively.
     */
    private void getTextColor(ViewGroup gp) {
        int cnt = gp.getChildCount();
        for (int i = 0; i < cnt; i++) {
            if (gp.getChildAt(i) instanceof TextView) {
                TextView txt = (TextView) gp.getChildAt(i);
                final String szText = txt.getText().toString();
                if (TEST_NOTIFICATION_TITLE.equals(szText)) {
                    mDefTitleColor = txt.getTextColors().getDefaultColor();
                } else if (TEST_NOTIFICATION_CONTENT.equals(szText)) {
                    mDefContentColor = txt.getTextColors().getDefaultColor();
                }
            } else if (gp.getChildAt(i) instanceof ViewGroup) {
                getTextColor((ViewGroup) gp.getChildAt(i));
            }
        }
    }
}
