package vchat.common.voice.manager;

import com.kevin.core.utils.LogUtil;

import io.rong.imlib.model.MessageContent;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.entity.WheelGame;
import vchat.common.event.ApplyWheelGameEvent;
import vchat.common.greendao.im.room.ImWheelGameActionBean;
import vchat.common.greendao.im.room.ImWheelGameAskBean;
import vchat.common.greendao.im.room.ImWheelGameStartBean;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.voice.RoomInfo;

/**
 * Keeps the wheel (heart-draw) game of the voice room joined. The game comes with the room info;
 * wheel IM messages for that room reload the room, which brings the new game state, and a request
 * to join the game is also announced with ApplyWheelGameEvent.
 */
public class WheelGameManager {

    private static final String TAG = "ayla_wheel";

    private WheelGame game;

    private WheelGameManager() {
    }

    public static WheelGameManager getInstance() {
        return Holder.INSTANCE;
    }

    /** Takes over the game carried by the room info just loaded (null when there is none). */
    public synchronized void setGameInfo(WheelGame game) {
        this.game = game;
    }

    /** Forgets the game, as when entering another room. */
    public synchronized void reset() {
        game = null;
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
            return;
        }
        final RoomInfo room = RoomManager.getInstance().getRoomInfo();
        if (room == null || room.getRoomId() != roomId) {
            LogUtil.d(TAG, "wheel message for another room " + roomId);
            return;
        }
        if (content instanceof ImWheelGameAskBean) {
            EventBus.getDefault().post(new ApplyWheelGameEvent());
        }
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
