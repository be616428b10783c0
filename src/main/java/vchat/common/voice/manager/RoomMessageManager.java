package vchat.common.voice.manager;

import android.os.Handler;
import android.os.Looper;

import com.kevin.core.utils.LogUtil;

import io.rong.imlib.model.MessageContent;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.entity.RoomUser;
import vchat.common.event.RoomMessageEvent;
import vchat.common.greendao.im.room.ImDiceGameBean;
import vchat.common.greendao.im.room.ImFingerGuessingGameBean;
import vchat.common.greendao.im.room.ImNightClubActionBean;
import vchat.common.greendao.im.room.ImNightClubCostBean;
import vchat.common.greendao.im.room.ImNightClubEnterBean;
import vchat.common.greendao.im.room.ImNightClubGiftBean;
import vchat.common.greendao.im.room.ImRoomGiftBean;
import vchat.common.greendao.im.room.ImRoomNtfBean;
import vchat.common.greendao.im.room.ImRoomOperationBean;
import vchat.common.greendao.im.room.ImRoomRankNtfBean;
import vchat.common.greendao.im.room.ImRoomTextBean;
import vchat.common.im.bean.RoomMessage;
import vchat.common.live.NightClubManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.voice.RoomInfo;

/**
 * Routes the IM messages of voice rooms and night clubs to their managers. Voice-room messages for
 * any room but the one joined are dropped. Chat rows (text, gift, dice, finger game) go into the
 * room's message list as RoomMessage type 0, 2, 5 and 6 and are posted as RoomMessageEvent; a gift
 * that arrives before the room screen is ready is also queued as pending, for its effect to be
 * replayed once the screen is up.
 */
public class RoomMessageManager {

    private static final String TAG = "room_message";

    /**
     * These are the RoomMessage type values the rows carry; this class never builds 1, 3 or 4.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_GIFT = 2;
    private static final int TYPE_GAME = 6;
    private static final int TYPE_DICE = 5;
    /** How long a game row the user sent shows as rolling before its result. */
    private static final long ROLL_MILLIS = 1500;

    /**
     * Ends of rolls are posted on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The keys are weak, so a row dropped everywhere else leaves this set without clean-up. The
     * set is not thread-safe, so every access locks on it.
     */
    private final Set<RoomMessage> rolling = Collections.newSetFromMap(new WeakHashMap<>());

    private RoomMessageManager() {
    }

    public static RoomMessageManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * leftCount is used only in the log line for content this method does not know.
     */
    public void handleRoomMessage(MessageContent content, int leftCount) {
        RoomManager manager = RoomManager.getInstance();
        // Notifications and operations go to RoomManager without the current-room check made for
        // chat rows.
        if (content instanceof ImRoomNtfBean) {
            manager.handleRoomNotify((ImRoomNtfBean) content);
        } else if (content instanceof ImRoomOperationBean) {
            manager.handleRoomOperation((ImRoomOperationBean) content);
        } else if (content instanceof ImRoomTextBean) {
            ImRoomTextBean bean = (ImRoomTextBean) content;
            if (isCurrentRoom(bean.getRoom_id())) {
                RoomMessage message = newMessage(TYPE_TEXT, content);
                message.setTextContent(bean.getContent());
                publish(message);
            }
        } else if (content instanceof ImRoomGiftBean) {
            ImRoomGiftBean bean = (ImRoomGiftBean) content;
            if (isCurrentRoom(bean.getRoom_id())) {
                RoomMessage message = newMessage(TYPE_GIFT, content);
                // The gift is queued pending as well as published, so its effect can be replayed
                // once the room screen is up.
                manager.addPendingMessage(message);
                publish(message);
                // Every gift changes the coin ranking.
                refreshStatsAsync();
            }
        } else if (content instanceof ImDiceGameBean) {
            if (isCurrentRoom(((ImDiceGameBean) content).getRoom_id())) {
                publish(newMessage(TYPE_DICE, content));
            }
        } else if (content instanceof ImFingerGuessingGameBean) {
            if (isCurrentRoom(((ImFingerGuessingGameBean) content).getRoom_id())) {
                publish(newMessage(TYPE_GAME, content));
            }
        } else if (content instanceof ImRoomRankNtfBean) {
            if (isCurrentRoom(((ImRoomRankNtfBean) content).getRoom_id())) {
                refreshStatsAsync();
            }
        } else {
            // Any other content is logged and dropped.
            LogUtil.d(TAG, "not a room message: " + content + " left " + leftCount);
        }
    }

    /**
     * Admission (the host's video is downloaded, then the room entered), room actions (admission
     * to a live room, the room closed), gifts and charges go to NightClubManager; gifts and charges
     * only while a night club room is known there.
     */
    public void handleNightClubMessage(MessageContent content, int leftCount) {
        NightClubManager manager = NightClubManager.getInstance();
        if (content instanceof ImNightClubEnterBean) {
            manager.downloadAndEnter((ImNightClubEnterBean) content);
        } else if (content instanceof ImNightClubGiftBean) {
            // Gifts and charges that arrive while no night club room is known are dropped.
            if (manager.getRoomInfo() != null) {
                manager.onGiftReceived((ImNightClubGiftBean) content);
            }
        } else if (content instanceof ImNightClubCostBean) {
            if (manager.getRoomInfo() != null) {
                manager.onCostUpdate((ImNightClubCostBean) content);
            }
        } else if (content instanceof ImNightClubActionBean) {
            // Room actions are passed on by room id even when no room is known.
            manager.onRoomAction(((ImNightClubActionBean) content).getRoom_id());
        } else {
            LogUtil.d(TAG, "not a night club message: " + content + " left " + leftCount);
        }
    }

    /** The user played finger-guessing (hand 0 to 2): the newest row rolls a moment first. */
    public void onJoinMessage(RoomUser from, int result) {
        // Only the newest row is marked, and only when it has this type; older rows are never
        // marked.
        rollNewest(TYPE_GAME);
    }

    /** The user rolled the dice (0 to 5): the newest row rolls a moment first. */
    public void onLeaveMessage(RoomUser from, int result) {
        rollNewest(TYPE_DICE);
    }

    /** Whether the row still shows its game rolling rather than the result. */
    public boolean isRolling(RoomMessage message) {
        synchronized (rolling) {
            return rolling.contains(message);
        }
    }

    private void rollNewest(int type) {
        List<RoomMessage> messages = RoomManager.getInstance().getMessageList();
        // With an empty list there is nothing to roll.
        if (messages.isEmpty()) {
            return;
        }
        final RoomMessage newest = messages.get(messages.size() - 1);
        if (newest.getType() != type) {
            return;
        }
        synchronized (rolling) {
            // The row counts as rolling until the delayed task below removes it and posts the row
            // again, so the page redraws it with its result.
            rolling.add(newest);
        }
        // The task keeps newest strongly reachable, so its weak entry lasts at least ROLL_MILLIS,
        // e.g. 1500 ms.
        mainHandler.postDelayed(() -> {
            synchronized (rolling) {
                rolling.remove(newest);
            }
            RoomMessageEvent event = new RoomMessageEvent();
            event.setMessage(newest);
            EventBus.getDefault().post(event);
        }, ROLL_MILLIS);
    }

    private boolean isCurrentRoom(long roomId) {
        RoomManager manager = RoomManager.getInstance();
        RoomInfo room = manager.getRoomInfo();
        // A room info that is kept while not joined does not count as the current room.
        return manager.isJoined() && room != null && room.getRoomId() == roomId;
    }

    private RoomMessage newMessage(int type, MessageContent content) {
        RoomMessage message = new RoomMessage();
        message.setType(type);
        message.setContent(content);
        return message;
    }

    private void publish(RoomMessage message) {
        // The row is appended before the event is posted, so subscribers find it already in the
        // list.
        RoomManager.getInstance().appendMessage(message);
        RoomMessageEvent event = new RoomMessageEvent();
        event.setMessage(message);
        EventBus.getDefault().post(event);
    }

    /** The coin ranking changes with every gift; it is reloaded off the calling thread. */
    private void refreshStatsAsync() {
        // The room is captured now; the refresh runs on it even if another room is joined by then.
        final RoomInfo room = RoomManager.getInstance().getRoomInfo();
        if (room == null) {
            return;
        }
        RxTools2Kt.runAsync(new IExec<Boolean>() {
            @Override
            public Boolean doInBackground() {
                room.refreshStats();
                return true;
            }

            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError(@NotNull LocaleException e) {
                // A failure is only logged, and the ranking stays as it was.
                LogUtil.warn(TAG, "refreshStats failed: " + e.getMessage());
            }
        });
    }

    private static final class Holder {
        static final RoomMessageManager INSTANCE = new RoomMessageManager();
    }
}
