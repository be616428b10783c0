package vchat.common.voice.manager;

import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.model.MessageContent;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.entity.RoomUser;
import vchat.common.entity.WheelGame;
import vchat.common.event.ApplyWheelGameEvent;
import vchat.common.event.WheelGameActionEvent;
import vchat.common.event.WheelGameEvent;
import vchat.common.greendao.im.room.ImWheelGameActionBean;
import vchat.common.greendao.im.room.ImWheelGameAskBean;
import vchat.common.greendao.im.room.ImWheelGameStartBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.voice.RoomInfo;

/**
 * Keeps the wheel (heart-draw) game of the voice room joined. The game comes with the room info;
 * wheel IM messages for that room reload the room, which brings the new game state. A changed
 * game is announced to the room page: WheelGameActionEvent type 0 when a round starts running,
 * WheelGameEvent for a new game or another state, WheelGameActionEvent type 1 when only its members
 * changed or the game is gone. A member's request to have a game opened is kept as the apply user
 * and announced with ApplyWheelGameEvent.
 */
public class WheelGameManager {

    private static final String TAG = "ayla_wheel";
    /**
     * Every wheel request goes to this path followed by the action name.
     */
    private static final String API = "/xchat/voiceRoom/voiceRoomApi/";

    private WheelGame game;
    private WheelGameConfig config;
    private RoomUser applyUser;

    private WheelGameManager() {
    }

    public static WheelGameManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Takes over the game carried by the room info just loaded (null when there is none). Called
     * off the main thread: the game settings are loaded here the first time a game shows up.
     */
    public void setGameInfo(WheelGame game) {
        WheelGame old;
        synchronized (this) {
            // The old game is kept to compare with the new one when deciding which event to post.
            old = this.game;
            this.game = game;
        }
        // The settings are loaded only while config is null, so a failed load is tried again with
        // the next game. Two callers at once may both load. This is a blocking request.
        if (game != null && getConfig() == null) {
            try {
                RestClientBuilder builder = RestClient.builder();
                builder.url(API + "GetWheelGameConfig");
                WheelGameConfig loaded = builder.build(WheelGameConfig.class).execute();
                synchronized (this) {
                    config = loaded;
                }
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught; config then stays null, and the game change
                // is still posted.
                LogUtil.warn(TAG, "wheel config not loaded: " + e.getMessage());
            }
        }
        postChange(old, game);
    }

    private void postChange(WheelGame old, WheelGame now) {
        // When there is no game before or after, nothing is posted.
        if (old == null && now == null) {
            return;
        }
        // A game that is gone gets the same event type 1 as a change of members.
        if (now == null) {
            EventBus.getDefault().post(new WheelGameActionEvent(1));
        } else if (old == null || old.getGameId() != now.getGameId() || old.getStatus() != now.getStatus()) {
            // Status 2 means the round starts running. Only the same game reaching it gets type 0;
            // a new game that arrives already at 2 gets WheelGameEvent.
            if (now.getStatus() == 2 && old != null && old.getGameId() == now.getGameId()) {
                EventBus.getDefault().post(new WheelGameActionEvent(0));
            } else {
                EventBus.getDefault().post(new WheelGameEvent());
            }
        } else if (!sameMembers(old, now)) {
            EventBus.getDefault().post(new WheelGameActionEvent(1));
        }
    }

    private static boolean sameMembers(WheelGame a, WheelGame b) {
        // Members are compared in order by user id: the same members in another order, or any null
        // entry, count as a change.
        if (a.getMembersList().size() != b.getMembersList().size()) {
            return false;
        }
        for (int i = 0; i < a.getMembersList().size(); i++) {
            UserBase x = a.getMembersList().get(i);
            UserBase y = b.getMembersList().get(i);
            if (x == null || y == null || x.getUserId() != y.getUserId()) {
                return false;
            }
        }
        return true;
    }

    /** The game of the room joined, or null. */
    public synchronized WheelGame getGame() {
        return game;
    }

    /** The game settings, or null until a game was seen. */
    public synchronized WheelGameConfig getConfig() {
        return config;
    }

    /** The member whose request for a game waits for the owner's answer, or null. */
    public synchronized RoomUser getApplyUser() {
        return applyUser;
    }

    public synchronized void setApplyUser(RoomUser applyUser) {
        this.applyUser = applyUser;
    }

    /** The owner opens a game in the room (blocking); members may join it then. */
    public BaseResponse createGame(long roomId) {
        // A null second key leaves the request with the room id only.
        return call("CreateWheelGame", "room_id", roomId, null, 0);
    }

    /** A member asks the owner to open a game (blocking). */
    public BaseResponse applyGame(long roomId) {
        return call("ApplyWheelGame", "room_id", roomId, null, 0);
    }

    /** The owner grants the member's request: a game opened by that member (blocking). */
    public BaseResponse agreeUser(long roomId, long userId) {
        return call("AgreeWheelGame", "room_id", roomId, "user_id", userId);
    }

    /** The owner turns the member's request down (blocking). */
    public BaseResponse refuseUser(long roomId, long userId) {
        return call("RefuseWheelGame", "room_id", roomId, "user_id", userId);
    }

    /** The current user joins the game, staking its diamonds; 6000 when they are short (blocking). */
    public BaseResponse joinGame(long gameId) {
        return callAndRefresh("JoinWheelGame", gameId);
    }

    /** The opener starts the draw among the members (blocking). */
    public BaseResponse startGame(long gameId) {
        return callAndRefresh("StartWheelGame", gameId);
    }

    /** The opener ends the game before it ran; the stakes go back (blocking). */
    public BaseResponse endGame(long gameId) {
        return callAndRefresh("EndWheelGame", gameId);
    }

    /** Reloads the room joined (blocking), which brings the game's new state. */
    public void refreshGame() {
        RoomInfo room = RoomManager.getInstance().getRoomInfo();
        if (room != null) {
            room.refresh();
        }
    }

    private BaseResponse callAndRefresh(String action, long gameId) {
        BaseResponse response = call(action, "game_id", gameId, null, 0);
        // The reload runs whatever the response, so the page gets the server's state even after a
        // failed call. Both steps block.
        refreshGame();
        return response;
    }

    private BaseResponse call(String action, String key, long value, String key2, long value2) {
        RestClientBuilder builder = RestClient.builder();
        builder.url(API + action);
        builder.params(key, value);
        if (key2 != null) {
            builder.params(key2, value2);
        }
        return builder.build(BaseResponse.class).execute();
    }

    /** Forgets the game, as when entering another room. */
    public synchronized void reset() {
        // config is kept, so the settings are not loaded again when the next game shows up.
        game = null;
        applyUser = null;
    }

    /** Drops all state when the room is left. */
    public synchronized void release() {
        reset();
    }

    public void handleMessage(MessageContent content) {
        long roomId;
        if (content instanceof ImWheelGameAskBean) {
            roomId = ((ImWheelGameAskBean) content).getRoom_id();
        } else if (content instanceof ImWheelGameStartBean) {
            roomId = ((ImWheelGameStartBean) content).getRoom_id();
        } else if (content instanceof ImWheelGameActionBean) {
            roomId = ((ImWheelGameActionBean) content).getRoom_id();
        } else {
            // Content that is not a wheel message is ignored without a log.
            return;
        }
        final RoomInfo room = RoomManager.getInstance().getRoomInfo();
        // Only the room known is checked, not whether it is joined.
        if (room == null || room.getRoomId() != roomId) {
            LogUtil.d(TAG, "wheel message for another room " + roomId);
            return;
        }
        // A request is taken from the message itself with no reload; a newer request replaces the
        // one waiting.
        if (content instanceof ImWheelGameAskBean) {
            setApplyUser(((ImWheelGameAskBean) content).getUser());
            EventBus.getDefault().post(new ApplyWheelGameEvent());
            return;
        }
        // Start and action messages reload the room off the calling thread; the changed game
        // arrives with the reloaded room.
        RxTools2Kt.runAsync(new IExec<Boolean>() {
            @Override
            public Boolean doInBackground() {
                room.refresh();
                return true;
            }

            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError(@NotNull LocaleException e) {
                LogUtil.warn(TAG, "room refresh failed: " + e.getMessage());
            }
        });
    }

    private static final class Holder {
        static final WheelGameManager INSTANCE = new WheelGameManager();
    }
}
