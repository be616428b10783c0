/*
 * Builds and posts Android notifications for incoming chat messages, friend requests and server
 * system pushes. Each public sender first decides whether to notify at all, then loads bitmaps on
 * a background worker through RxTools2Kt.execute. On success it fills a RemoteViews layout and
 * wraps a NotifyData in a broadcast PendingIntent to HellowMessageReceiver. It then shows the
 * notification through NotificationUtil and refreshes the badge count. Avatar loading blocks its
 * worker on the shared lock until FaceImageView's download callback fires, and every PendingIntent
 * draws its request code from the shared requestCodeCounter.
 */
package vchat.common.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.kevin.core.app.KlCore;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.AppUtils;
import com.kevin.core.utils.BitmapUtil;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.entity.NotifyData;
import vchat.common.event.NotifyMessageEvent;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImGroupNtfMessageBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVoiceBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.common.receiver.HellowMessageReceiver;
import vchat.common.voice.manager.RoomManager;

/**
 * 消息通知发送器
 */
public class MessageNotificationSender {
    /**
     * Request code for the next PendingIntent, incremented on each call to
     * createReceiverPendingIntent. Intents that differ only in extras count as equal, so distinct
     * codes stop FLAG_UPDATE_CURRENT from overwriting the NotifyData of an earlier notification
     * that is still showing.
     */
    int requestCodeCounter = 0;
    /**
     * Monitor shared by every loadAvatarBitmap call and its download callbacks. Because it is
     * shared, notifyAll from one download also wakes threads waiting on other downloads, and each
     * of them rechecks its own done flag.
     */
    Object lock = new Object();

    /**
     * Lazy holder idiom: Holder is initialized by the JVM on the first call, so the single
     * instance is created once without explicit locking.
     */
    public static MessageNotificationSender getInstance() {
        return Holder.instance;
    }

    /**
     * Broadcast intent aimed at HellowMessageReceiver with ACTION_NOTIFY_CLICK, carrying the
     * NotifyData under "MESSAGE_RECEIVE_DATA"; every call uses up one request code.
     */
    private PendingIntent createReceiverPendingIntent(Context context, NotifyData notifyData) {
        Intent receiveIntent = new Intent(context, HellowMessageReceiver.class);
        receiveIntent.setAction(HellowMessageReceiver.ACTION_NOTIFY_CLICK);
        receiveIntent.putExtra("MESSAGE_RECEIVE_DATA", notifyData);
        return PendingIntent.getBroadcast(context, requestCodeCounter++, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Both the notify id and the rongy id come from the user's RyId. Only the friend-request agree
     * button uses this, with type 6.
     */
    private NotifyData buildNotifyData(UserBase user, int type) {
        NotifyData notifyData = new NotifyData();
        notifyData.setNtfyId(user.getRyId());
        notifyData.setType(type);
        notifyData.setRongyId(user.getRyId());
        notifyData.setUserId(user.getUserId());
        return notifyData;
    }

    /**
     * Same fields as buildNotifyData plus message type and id. sendMessageNotification passes type
     * 1 together with the code returned by reportArrival and the message's id.
     */
    private NotifyData buildNotifyDataWithType(UserBase user, int type, int messageType, int messageId) {
        NotifyData notifyData = new NotifyData();
        notifyData.setNtfyId(user.getRyId());
        notifyData.setType(type);
        notifyData.setRongyId(user.getRyId());
        notifyData.setMessageType(messageType);
        notifyData.setMessageId(messageId);
        notifyData.setUserId(user.getUserId());
        return notifyData;
    }


    /**
     * Maps the content class to a localized label, appending text messages verbatim. A non-null
     * groupChatInfo prefixes the sender, e.g. "Amy:" followed by the label. Group notices and
     * unrecognized types return "", which sendMessageNotification treats as "show nothing"; its
     * only call passes null, so no prefix appears there.
     */
    private String buildContentText(DisplayMessage bean, GroupChatInfo groupChatInfo) {
        UserBase user = bean.getUserInfo();
        StringBuilder contentBuilder = new StringBuilder();
        if (groupChatInfo != null) {
            contentBuilder.append(user.getShowNickname() + ":");
        }
        if (bean.getContent() instanceof ImCallMessageBean) {
            // Only CALL_VIDEO gets the video-call label; any other call type falls to the
            // voice-call label.
            if (((ImCallMessageBean) bean.getContent()).start_call_type == ImCallMessageBean.CallType.CALL_VIDEO) {
                contentBuilder.append(KlCore.getContext().getString(R.string.video_call_message));
            } else {
                contentBuilder.append(KlCore.getContext().getString(R.string.voice_call_message));
            }
        } else if (bean.getContent() instanceof ImVoiceBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.voice_message));
        } else if (bean.getContent() instanceof ImImageBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.image_message));

        } else if (bean.getContent() instanceof ImVideoBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.video_message));

        } else if (bean.getContent() instanceof ImTextBean) {
            contentBuilder.append(((ImTextBean) bean.getContent()).content);
        } else if (bean.getContent() instanceof ImGroupNtfMessageBean) {

            //group notices produce no notification text
            return "";
        } else if (bean.getContent() instanceof ImGiftBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.gift_message));

        } else {
            //filter unknown message
            return "";
        }
        return contentBuilder.toString();
    }

    /**
     * Returns a decoded bitmap for an image URL, or null if the download fails, the cache never
     * yields a path, or anything throws. A cache hit decodes immediately. A miss starts a download
     * and blocks the calling thread until the callback reports, then polls the cache. All three
     * callers run it inside doInBackground.
     */
    private Bitmap loadAvatarBitmap(String path) {
        try {
            String avatarPath = FaceImageView.getCachedFilePath(path);
            if (avatarPath != null) {
                LogUtil.info("jdoe_notification", "有缓存，直接返回bitmap");
                return BitmapFactory.decodeFile(avatarPath);
            } else {
                LogUtil.info("jdoe_notification", "没有缓存，去下载");

                // Single-element arrays let the anonymous listener write results back, since
                // captured locals cannot be reassigned. Writes and reads both happen under lock.
                boolean[] downloaded = new boolean[1];
                boolean[] done = new boolean[1];
                // Holding the lock while the download starts means a callback on another thread
                // cannot set done and notify before this thread reaches wait(). That callback
                // blocks on synchronized until wait() releases the monitor. A callback run on this
                // same thread re-enters the monitor and sets done first, so the wait loop is
                // skipped.
                synchronized (lock) {
                    FaceImageView.downloadImage(KlCore.getContext(), path, new FaceImageView.IImageDownloadListener() {
                        @Override
                        public void onSuccess(String avatarPath) {
                            LogUtil.info("jdoe_notification", "下载成功："+ avatarPath);

                            synchronized (lock) {
                                downloaded[0] = true;
                                done[0] = true;
                                lock.notifyAll();
                            }
                        }

                        @Override
                        public void onFailed() {
                            synchronized (lock) {
                                downloaded[0] = false;
                                done[0] = true;
                                lock.notifyAll();
                            }
                        }
                    });
                    // wait for the download callback, then poll the cache a few times
                    try {
                        // Looping on done covers spurious wakeups and notifyAll calls made for
                        // other downloads sharing the same lock.
                        while (!done[0]) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // After an interrupt the flags stay as they were. If downloaded is still
                        // false, the method falls through to return null.
                        e.printStackTrace();
                    }

                    if (downloaded[0]) {
                        // The cache entry may lag behind the success callback, so the path is
                        // rechecked. With times starting at 4, the post-decrement test passes for
                        // 4, 3, 2 and 1. That gives at most four lookups, each miss followed by a
                        // 300 ms sleep, about 1.2 s in total.
                        int times = 4;
                        while (times-->0) {
                            avatarPath = FaceImageView.getCachedFilePath(path);
                            if (!TextUtils.isEmpty(avatarPath)){
                                break;
                            }
                            try {
                                Thread.sleep(300);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // At this point the last lookup returned an empty path, so leaving
                                // the loop ends in the null return.
                                break;

                            }
                        }
                        if (!TextUtils.isEmpty(avatarPath)) {
                            LogUtil.info("jdoe_notification", "去生成bitmap:"+ avatarPath);
                            return BitmapFactory.decodeFile(avatarPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Text for the in-room banner event. It uses room-specific labels and no nickname prefix. Call
     * messages and group notices have no branch here, so like unknown types they yield "".
     */
    private String buildRoomContentText(DisplayMessage bean) {
        UserBase user = bean.getUserInfo();
        StringBuilder contentBuilder = new StringBuilder();


        if (bean.getContent() instanceof ImVoiceBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.room_voice_message));

        } else if (bean.getContent() instanceof ImImageBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.room_photo_message));

        } else if (bean.getContent() instanceof ImVideoBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.room_video_message));

        } else if (bean.getContent() instanceof ImTextBean) {
            contentBuilder.append(((ImTextBean) bean.getContent()).content);

        } else if (bean.getContent() instanceof ImGiftBean) {
            contentBuilder.append(KlCore.getContext().getString(R.string.room_gift_message));

        } else {
            //filter unknown message
            return "";
        }
        return contentBuilder.toString();
    }


    /**
     * Returns a numeric content code: text 1, image 2, voice 4, video 5, video call 6, other call
     * 7. Everything else, gifts included, gives 0 and is not tracked. The event name depends on
     * whether the app is in the foreground. The returned code becomes the NotifyData message type,
     * so a gift notification carries 0.
     */
    private int reportArrival(DisplayMessage bean) {
        UserBase user = bean.getUserInfo();
        int type = 0;
        if (bean.getContent() instanceof ImCallMessageBean) {
            if (((ImCallMessageBean) bean.getContent()).start_call_type == ImCallMessageBean.CallType.CALL_VIDEO) {
                type = 6;
            } else {
                type = 7;
            }

        } else if (bean.getContent() instanceof ImVoiceBean) {
            type = 4;
        } else if (bean.getContent() instanceof ImImageBean) {
            type = 2;
        } else if (bean.getContent() instanceof ImVideoBean) {
            type = 5;
        } else if (bean.getContent() instanceof ImTextBean) {
            type = 1;
        }
        if (type != 0) {
            HashMap map = new HashMap<>();
            map.put("type", type);
            map.put("msgid", bean.getMessageId());
            map.put("fromuid", user.getUserId());
            if (!AppUtils.isBackground(KlCore.getContext())) {
                Analytics.getInstance().trackReceive("inapparrive", map);
            } else {
                Analytics.getInstance().trackReceive("notifyarrive", map);
            }
        }
        return type;
    }


    /**
     * For each image slot a bitmap takes precedence, then a resource id. A resource id of 0 leaves
     * whatever the layout already shows.
     */
    private void setNotificationViews(RemoteViews remoteViews, String title, String contentText, Bitmap iconImage, Bitmap icon, int iconImageRes, int iconRes) {
        remoteViews.setTextViewText(R.id.ntf_title, title);
        remoteViews.setTextViewText(R.id.ntf_content, contentText);

        if (iconImage != null) {
            remoteViews.setImageViewBitmap(R.id.ntf_image, iconImage);
        } else if (iconImageRes != 0) {
            remoteViews.setImageViewResource(R.id.ntf_image, iconImageRes);
        }
        if (icon != null) {
            remoteViews.setImageViewBitmap(R.id.ntf_icon, icon);
        } else if (iconRes != 0) {
            remoteViews.setImageViewResource(R.id.ntf_icon, iconRes);
        }
    }

    /**
     * A present avatar is given rounded corners with a 12 dp radius converted to pixels for the
     * current density. Without one, the round logo is shown instead.
     */
    private void setPrivateViews(RemoteViews remoteViews, String title, String contentText, Bitmap iconImage) {
        remoteViews.setTextViewText(R.id.ntf_title, title);
        remoteViews.setTextViewText(R.id.ntf_content, contentText);

        if (iconImage != null) {
            Bitmap bitmap = BitmapUtil.toRoundCorner(iconImage, DensityUtil.dip2px(KlCore.getContext(), 12.0F));
            remoteViews.setImageViewBitmap(R.id.ntf_image, bitmap);
        } else {
            remoteViews.setImageViewResource(R.id.ntf_image, R.drawable.hellow_logo_round);
        }

    }

    /**
     * Same image handling as setPrivateViews. It also wires the agree button to its own
     * PendingIntent of type 6, so one friend-request notification consumes two request codes.
     */
    private void setFriendRequestViews(RemoteViews remoteViews, String title, String contentText, Bitmap iconImage, UserBase user) {
        remoteViews.setTextViewText(R.id.ntf_title, title);
        remoteViews.setTextViewText(R.id.ntf_content, contentText);

        if (iconImage != null) {
            Bitmap bitmap = BitmapUtil.toRoundCorner(iconImage, DensityUtil.dip2px(KlCore.getContext(), 12.0F));
            remoteViews.setImageViewBitmap(R.id.ntf_image, bitmap);
        } else {
            remoteViews.setImageViewResource(R.id.ntf_image, R.drawable.hellow_logo_round);

        }

        PendingIntent receiveIntent = createReceiverPendingIntent(KlCore.getContext(), buildNotifyData(user, 6));
        remoteViews.setOnClickPendingIntent(R.id.ntf_agree, receiveIntent);
    }

    /**
     * Shown only while the app is in the background; in the foreground, or with a null user, it
     * returns without doing anything. Worker errors are ignored, so a failure simply produces no
     * notification.
     */
    public void sendFriendRequestNotification(UserBase user) {
        if (!AppUtils.isBackground(KlCore.getContext()) || user == null) {
            return;
        }

        RxTools2Kt.execute(new IExec<Bitmap>() {
            @Override
            public Bitmap doInBackground() throws Exception {
                String path = user.getThumbnailAvatar();
                Bitmap iconImage = null;
                if (!TextUtils.isEmpty(path)) {
                    iconImage = loadAvatarBitmap(path);
                }
                if (iconImage == null) {
                    // When there is no avatar URL or the load returned null, the default avatar
                    // drawable is used. The view code then rounds it like any loaded avatar.
                    iconImage = BitmapFactory.decodeResource(KlCore.getContext().getResources(), R.drawable.default_avatar);
                }
                return iconImage;
            }

            @Override
            public void onSuccess(Bitmap iconImage) {
                String text = KlCore.getContext().getString(R.string.wants_to_add_you_as_friend);

                // Tapping the notification body sends type 3, while the agree button sends type 6.
                // This data has no rongy id set.
                NotifyData notifyData = new NotifyData();
                notifyData.setNtfyId(user.getRyId());
                notifyData.setType(3);
                notifyData.setUserId(user.getUserId());

                RemoteViews remoteViews = new RemoteViews(KlCore.getContext().getPackageName(), R.layout.common_invite_friend_notification);

                // The notification id is keyed by the sender's RyId.
                int iNotifyId = NotificationUtil.getInstance().getOrCreateNotificationId(user.getRyId());

                setFriendRequestViews(remoteViews, user.getShowNickname(), text, iconImage, user);


                PendingIntent receiveIntent = createReceiverPendingIntent(KlCore.getContext(), notifyData);
                NotificationUtil.getInstance().showNotification(KlCore.getContext(), iNotifyId, user.getRyId(), true, false,
                        user.getShowNickname(), text, remoteViews, receiveIntent);
                //update Dot
                NotificationUtil.getInstance().updateBadgeCount();
            }

            @Override
            public void onError(@NotNull LocaleException message) {

            }
        }, MessageNotificationSender.class);


    }

    /**
     * Arrival is reported before any display decision, so analytics fire even for messages that
     * end up showing nothing. In the foreground, a joined and ready voice room receives a
     * NotifyMessageEvent instead, even when the room text is empty. Outside a room, the foreground
     * case shows nothing when no chat is open or the open chat is with the sender. In the
     * background, every message with a user goes on to the worker.
     */
    public void sendMessageNotification(DisplayMessage message) {
        UserBase user = message.getUserInfo();
        if (user == null) {
            return;
        }

        int type = reportArrival(message);

        if (!AppUtils.isBackground(KlCore.getContext())) {
            if (RoomManager.getInstance().isJoined() && RoomManager.getInstance().isReady()) {
                NotifyMessageEvent event = new NotifyMessageEvent();
                String roomContentText = buildRoomContentText(message);
                event.setUser(user);
                event.setContent(roomContentText);
                EventBus.getDefault().post(event);
                return;
            }
            String chattingPeerId = ProviderFactory.getInstance().getImProvider().getCurrentChatRyId();
            // Example: with chat "abc" open, a message from "abc" returns here, while a message
            // from "xyz" is notified. A null current chat id also returns.
            if (chattingPeerId == null || chattingPeerId.equals(user.getRyId())) {
                return;
            }
        }

        RxTools2Kt.execute(new IExec<Bitmap>() {
            @Override
            public Bitmap doInBackground() throws Exception {
                String path = user.getThumbnailAvatar();
                Bitmap iconImage = null;
                if (!TextUtils.isEmpty(path)) {
                    iconImage = loadAvatarBitmap(path);
                }
                if (iconImage == null) {
                    // Falls back to the round logo rather than the default avatar used for friend
                    // requests.
                    iconImage = BitmapFactory.decodeResource(KlCore.getContext().getResources(), R.drawable.hellow_logo_round);
                }
                return iconImage;
            }

            @Override
            public void onSuccess(Bitmap iconImage) {
                // With null group info there is no nickname prefix. An empty result drops the
                // notification even though the avatar has already been loaded.
                String contentText = buildContentText(message, null);
                if (TextUtils.isEmpty(contentText)) {
                    return;
                }
                RemoteViews remoteViews = new RemoteViews(KlCore.getContext().getPackageName(), R.layout.common_private_notification);

                int iNotifyId = NotificationUtil.getInstance().getOrCreateNotificationId(user.getRyId());

                // The content slot receives the text as formatted by buildTitleWithCount for this
                // sender's RyId, while the plain text goes to showNotification.
                setPrivateViews(remoteViews, user.getShowNickname(),
                        NotificationUtil.getInstance().buildTitleWithCount(contentText, user.getRyId()), iconImage);

                PendingIntent receiveIntent = createReceiverPendingIntent(KlCore.getContext(), buildNotifyDataWithType(user, 1, type, message.getMessageId()));

                NotificationUtil.getInstance().showNotification(KlCore.getContext(), iNotifyId, user.getRyId(), false, false,
                        user.getShowNickname(), contentText, remoteViews, receiveIntent);
                //update Dot
                NotificationUtil.getInstance().updateBadgeCount();
            }

            @Override
            public void onError(@NotNull LocaleException message) {

            }
        }, MessageNotificationSender.class);


    }


    /**
     * Builds a notification from a push payload's string keys. It needs a non-empty title and
     * content; everything else is optional. Each push gets a millisecond timestamp as its key, so
     * pushes never replace each other. When messageType is present, arrival is tracked as
     * "insys_noti" in the background and "sysnoti_arrive" in the foreground.
     */
    public void sendSystemNotification(final Map<String, String> map) {

        if (map == null) {
            return;
        }
        final String title = map.get("title");
        final String content = map.get("content");
        final String largeImage = map.get("largeImage");
        final String smallImage = map.get("smallImage");
        final String isAvatar = map.get("isAvatar");
        final String route = map.get("hellow_route");
        final String messageType = map.get("messageType");

        final String notifyId = String.valueOf(System.currentTimeMillis());


        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            return;
        }

        if (!TextUtils.isEmpty(messageType)) {
            HashMap<String, String> datMap = new HashMap<>();
            datMap.put("type", messageType);
            if (AppUtils.isBackground(KlCore.getContext())) {
                Analytics.getInstance().trackReceive("insys_noti", datMap);
            } else {
                Analytics.getInstance().trackReceive("sysnoti_arrive", datMap);

            }
        }
        LogUtil.debug("jdoe_notification", "map=>" + GsonUtil.toJson(map));

        RxTools2Kt.execute(new IExec<Bitmap[]>() {
            @Override
            public Bitmap[] doInBackground() throws Exception {
                // Index 0 holds the large image and index 1 the small one. Each stays null when
                // its key is empty or its load fails.
                Bitmap[] bitmaps = new Bitmap[2];
                if (!TextUtils.isEmpty(largeImage)) {
                    bitmaps[0] = loadAvatarBitmap(largeImage);
                }
                if (!TextUtils.isEmpty(smallImage)) {
                    bitmaps[1] = loadAvatarBitmap(smallImage);
                }
                return bitmaps;
            }

            @Override
            public void onSuccess(Bitmap[] bitmaps) {
                RemoteViews remoteViews = new RemoteViews(KlCore.getContext().getPackageName(), R.layout.common_notification);

                final int res_image, res_icon;
                // When isAvatar is "1", the large image is rounded like a user avatar, with the
                // logo as fallback. The icon slot gets no resource, so it shows only a loaded
                // small image.
                if (!TextUtils.isEmpty(isAvatar) && isAvatar.equals("1")) {
                    res_image = bitmaps[0] == null ? R.drawable.hellow_logo : 0;
                    res_icon = 0;
                    if (bitmaps[0] != null) {
                        bitmaps[0] = BitmapUtil.toRoundCorner(bitmaps[0], DensityUtil.dip2px(KlCore.getContext(), 12.0F));
                    }
                } else {
                    // Otherwise, a missing large image falls back to the game image resource.
                    res_image = bitmaps[0] == null ? R.mipmap.ntf_img_game : 0;
                    res_icon = bitmaps[1] != null ? R.mipmap.ntf_icon_game : 0;
                }

                setNotificationViews(remoteViews, title, content, bitmaps[0], bitmaps[1], res_image, res_icon);

                // Keyed by the timestamp string, so every push receives its own notification id.
                int iNotifyId = NotificationUtil.getInstance().getOrCreateNotificationId(notifyId);

                NotifyData notifyData = new NotifyData();
                notifyData.setNtfyId(notifyId);
                // Type 4 marks a system push. The route is set only when present, and a
                // messageType that does not parse as an integer is skipped, leaving the default.
                notifyData.setType(4);
                if (!TextUtils.isEmpty(route)) {
                    notifyData.setRoute(route);
                }
                if (!TextUtils.isEmpty(messageType)) {
                    try {
                        notifyData.setMessageType(Integer.valueOf(messageType));
                    } catch (Exception e) {
                    }
                }


                PendingIntent receiveIntent = createReceiverPendingIntent(KlCore.getContext(), notifyData);

                NotificationUtil.getInstance().showNotification(KlCore.getContext(), iNotifyId, notifyId, false, true, title, content, remoteViews, receiveIntent);
                //update Dot
                NotificationUtil.getInstance().updateBadgeCount();
            }

            @Override
            public void onError(@NotNull LocaleException message) {

            }
        }, MessageNotificationSender.class);


    }


    /**
     * Its static field is initialized the first time getInstance touches this class.
     */
    private static final class Holder {
        public static final MessageNotificationSender instance = new MessageNotificationSender();
    }
}
