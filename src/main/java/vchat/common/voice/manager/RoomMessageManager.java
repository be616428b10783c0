package vchat.common.voice.manager;

import com.kevin.core.utils.LogUtil;

import io.rong.imlib.model.MessageContent;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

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
 * any room but the one joined are dropped. Chat rows (text, gift, dice / finger game) go into the
 * room's message list as RoomMessage type 0, 2 and 6 and are posted as RoomMessageEvent; a gift
 * that arrives before the room screen is ready is also queued as pending, for its effect to be
 * replayed once the screen is up.
 */
public class RoomMessageManager {

    private static final String TAG = "room_message";

    private static final int TYPE_TEXT = 0;
    private static final int TYPE_GIFT = 2;
    private static final int TYPE_GAME = 6;

    private RoomMessageManager() {
    }

    public static RoomMessageManager getInstance() {
        return Holder.INSTANCE;
    }

    public void handleRoomMessage(MessageContent content, int leftCount) {
        RoomManager manager = RoomManager.getInstance();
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
                manager.addPendingMessage(message);
                publish(message);
                refreshStatsAsync();
            }
        } else if (content instanceof ImDiceGameBean) {
            if (isCurrentRoom(((ImDiceGameBean) content).getRoom_id())) {
                publish(newMessage(TYPE_GAME, content));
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
            LogUtil.d(TAG, "not a room message: " + content + " left " + leftCount);
        }
    }

    /**
     * Admission (the host's video is downloaded, then the room entered), gifts and charges go to
     * NightClubManager; gifts and charges only while a night club room is known there.
     */
    public void handleNightClubMessage(MessageContent content, int leftCount) {
        NightClubManager manager = NightClubManager.getInstance();
        if (content instanceof ImNightClubEnterBean) {
            manager.downloadAndEnter((ImNightClubEnterBean) content);
        } else if (content instanceof ImNightClubGiftBean) {
            if (manager.getRoomInfo() != null) {
                manager.onGiftReceived((ImNightClubGiftBean) content);
            }
        } else if (content instanceof ImNightClubCostBean) {
            if (manager.getRoomInfo() != null) {
                manager.onCostUpdate((ImNightClubCostBean) content);
            }
        } else if (content instanceof ImNightClubActionBean) {
            // The action message carries only the room id, so there is no action to apply.
            LogUtil.warn(TAG, "night club action for room " + ((ImNightClubActionBean) content).getRoom_id()
                    + " has no action type");
        } else {
            LogUtil.d(TAG, "not a night club message: " + content + " left " + leftCount);
        }
    }

    private boolean isCurrentRoom(long roomId) {
        RoomManager manager = RoomManager.getInstance();
        RoomInfo room = manager.getRoomInfo();
        return manager.isJoined() && room != null && room.getRoomId() == roomId;
    }

    private RoomMessage newMessage(int type, MessageContent content) {
        RoomMessage message = new RoomMessage();
        message.setType(type);
        message.setContent(content);
        return message;
    }

    private void publish(RoomMessage message) {
        RoomManager.getInstance().appendMessage(message);
        RoomMessageEvent event = new RoomMessageEvent();
        event.setMessage(message);
        EventBus.getDefault().post(event);
    }

    /** The coin ranking changes with every gift; it is reloaded off the calling thread. */
    private void refreshStatsAsync() {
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
                LogUtil.warn(TAG, "refreshStats failed: " + e.getMessage());
            }
        });
    }

    private static final class Holder {
        static final RoomMessageManager INSTANCE = new RoomMessageManager();
    }
}
