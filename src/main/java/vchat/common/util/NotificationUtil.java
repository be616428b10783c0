package vchat.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import vchat.common.R;
import vchat.common.receiver.HellowMessageDeleteReceiver;

public class NotificationUtil {
    ConcurrentHashMap<String, Integer> notificationIdsByKey = new ConcurrentHashMap<>();
    ConcurrentHashMap<Integer, Integer> unreadCountsById = new ConcurrentHashMap<>();
    int nextId = 0;

    private PendingIntent createDeleteIntent(Context context, String notifyId) {
        Intent intent = new Intent(context, HellowMessageDeleteReceiver.class);
        intent.setAction(HellowMessageDeleteReceiver.ACTION_NOTIFY_DELETE);
        intent.putExtra("MESSAGE_DELETE_DATA", notifyId);

        return PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int generateId() {
        nextId++;
        return nextId;
    }

    public static NotificationUtil getInstance() {
        return Holder.instance;
    }


    public void clearAll() {
        notificationIdsByKey.clear();
        updateBadgeCount();
    }

    public void cancelAllNotifications() {
        NotificationManager manager = (NotificationManager) KlCore.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        clearAll();
    }


    public void markAsRead(String rongyId) {
        if (TextUtils.isEmpty(rongyId)) {
            return;
        }
        if (notificationIdsByKey.containsKey(rongyId)) {
            int iNotifyId = notificationIdsByKey.get(rongyId);
            if (iNotifyId > 0) {
                unreadCountsById.put(iNotifyId, 0);
            }
        }
        updateBadgeCount();
    }

    public void cancelNotification(String rongyId) {
        if (TextUtils.isEmpty(rongyId)) {
            return;
        }
        if (notificationIdsByKey.containsKey(rongyId)) {
            int iNotifyId = notificationIdsByKey.get(rongyId);
            if (iNotifyId > 0) {
                unreadCountsById.put(iNotifyId, 0);
            }
            LogUtil.debug("jdoe_notification", "清除" + rongyId + "的通知栏");

            NotificationManager manager = (NotificationManager) KlCore.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(iNotifyId);
        }
    }




    public void createChannel(Context context, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        } else {
            LogUtil.warn("jdoe_notification",
                    "Android版本低于26，无需创建通知渠道");
        }
    }


    public int getUnreadCount(String identify) {
        int iNotifyId = notificationIdsByKey.get(identify);
        if (iNotifyId > 0) {
            return unreadCountsById.get(iNotifyId);
        }
        return 0;
    }

    public String buildTitleWithCount(String title, String identify) {
        int count = getUnreadCount(identify);
        if (count > 1) {
            return "[" + count + "] " + title;
        }
        return title;
    }

    public void updateBadgeCount() {
        try {
            int count = 0;
            for (int iNotifyId :
                    notificationIdsByKey.values()) {
                count += unreadCountsById.get(iNotifyId);
            }

            LogUtil.info("jdoe_notification", "通知角标数量：" + count);
            BadgeUtils.setBadgeCount(count, KlCore.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showNotification(Context context, int id, String identify,boolean invitation,boolean isSys, String title, String contentText,
                                 RemoteViews remoteViews, PendingIntent receiveIntent) {
        final String channelId = isSys ? "system" : "message";
        final String channelName = isSys ? "System" : "Message";
        createChannel(context, channelId, channelName, NotificationManager.IMPORTANCE_MAX);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, isSys ? "system" : "message");

        if (receiveIntent != null) {
            builder.setContentIntent(receiveIntent);
            PendingIntent deleteIntent = createDeleteIntent(KlCore.getContext(), identify);
            builder.setDeleteIntent(deleteIntent);
        }

        if (remoteViews != null) {
            if (invitation) {
                builder.setCustomBigContentView(remoteViews);
            } else {
                builder.setCustomContentView(remoteViews);
            }
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        }
        Notification mRawNotification = builder
                .setSmallIcon(R.drawable.small_logo)
                .setColor(Color.parseColor("#673DDA"))
                .setContentTitle(title)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis()).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRawNotification.category = Notification.CATEGORY_MESSAGE;
        }
        manager.notify(id, mRawNotification);
    }

    public int getOrCreateNotificationId(String identify) {
        if (!notificationIdsByKey.containsKey(identify)) {
            int newId = generateId();
            notificationIdsByKey.put(identify, newId);
            unreadCountsById.put(newId, 1);

            return newId;
        } else {
            int iNotifyId = notificationIdsByKey.get(identify);

            if (iNotifyId > 0) {
                int unread = unreadCountsById.get(iNotifyId);
                unreadCountsById.put(iNotifyId, unread+1);
            } else {
                unreadCountsById.put(iNotifyId, 1);
            }

            return iNotifyId;
        }
    }


    private static final class Holder {
        public static final NotificationUtil instance = new NotificationUtil();
    }


}
