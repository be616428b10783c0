/*
 * Keeps the client-side state of the one voice room the user is in and drives its life cycle:
 * creating or entering a room over REST, joining the room via joinRongyunRoom and the voice
 * channel, and leaving again. The single instance from getInstance holds currentRoom, the joined
 * and ready flags, the message lists and the join-time map. Blocking REST methods change the
 * server first and then patch the local seat list through the seat helpers. handleRoomNotify and
 * handleRoomOperation apply pushed notices to that same list. Many seat changes end in
 * updateVoiceChannelUsers, which hands the speaker ids to VoiceEngineManager, and EventBus events
 * tell the UI what to redraw.
 */
package vchat.common.voice.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.http.net.exception.RestException;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

import vchat.common.R;
import vchat.common.agora.VoiceEngineListener;
import vchat.common.agora.VoiceEngineManager;
import vchat.common.agora.VoiceTimeManager;
import vchat.common.entity.GiftInfo;
import vchat.common.entity.GiftsUserBean;
import vchat.common.entity.GotSeatBean;
import vchat.common.entity.RoomGiftsInfo;
import vchat.common.entity.RoomUser;
import vchat.common.entity.VoiceRoomBannerInfo;
import vchat.common.entity.WebLink;
import vchat.common.entity.response.AcceptApplySeatResponse;
import vchat.common.entity.response.GiftToolsResponse;
import vchat.common.entity.response.LeaveVoiceroomResponse;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.CloseAdventureEvent;
import vchat.common.event.GameGiftEvent;
import vchat.common.event.RoomInfoChangeEvent;
import vchat.common.event.RoomJoinedVipUserEvent;
import vchat.common.event.RoomMessageEvent;
import vchat.common.event.RoomOperationEvent;
import vchat.common.event.RoomSeatSpeakerEvent;
import vchat.common.event.RoomSeatUpdateEvent;
import vchat.common.greendao.im.room.ImRoomGiftBean;
import vchat.common.greendao.im.room.ImRoomNtfBean;
import vchat.common.greendao.im.room.ImRoomOperationBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.RoomMessage;
import vchat.common.im.bean.RoomOperation;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.voice.ResRoomInfo;
import vchat.common.voice.ResSeatInfo;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.RoomRes;
import vchat.common.voice.SeatInfo;
import vchat.common.widget.CommonToast;

public class RoomManager extends BaseRoomManager {
    /**
     * The room in use, or null when there is none. createRoom, enterRoom and joinExistingRoomSync
     * set it, and resetRoomState clears it. Almost every seat helper below does nothing while it
     * is null, so seat changes that arrive after leaving are dropped.
     */
    RoomInfo currentRoom;
    GiftInfo giftInfo;
    /**
     * The last value passed to setRoomAction. notifyActionListeners hands this field to every
     * listener, so a listener sees whatever value it holds at the moment notification runs.
     */
    RoomActionEnum roomAction;
    /**
     * Subscription of the 15-tick countdown that startCountDown begins for non-owners on entry.
     * startCountDown replaces it, and cancelCountDown unsubscribes it and sets it to null.
     */
    Subscriber countDown;
    /**
     * True from a successful create or join until leaveRoomSync or closeRoom. It gates
     * pending-message buffering, getMessages, getRoomUsers, getGiftEffectList and the
     * enable/disable voice engine threads.
     */
    boolean joined = false;
    /**
     * Set from outside through setReady. While joined and not ready, addPendingMessage buffers
     * messages and VIP joins are queued in pendingVipUsers instead of being posted at once.
     */
    boolean ready = false;
    /**
     * Chat history for the room. The welcome line is inserted at index 0 and everything else is
     * appended. getMessageList returns this list itself, and resetRoomState empties it.
     */
    List<RoomMessage> messages = new ArrayList<>();
    /**
     * Messages buffered by addPendingMessage between join and ready. getMessages and
     * getGiftEffectList read it once ready, and clearMessages empties it.
     */
    List<RoomMessage> pendingMessages = new ArrayList<>();
    /**
     * VIP users whose join notice came before ready. getRoomUsers returns them once ready;
     * clearPendingVipUsers and resetRoomState empty the list.
     */
    List<RoomUser> pendingVipUsers = new ArrayList<>();
    /**
     * Maps a user id to the millisecond time its last join notice was shown. recordJoinTime
     * creates it lazily and clearJoinTimes sets it back to null, so every reader must check for
     * null first.
     */
    ConcurrentHashMap<Long, Long> joinTimes;
    /**
     * Error code on which handleRoomException closes the room, alongside dismissedCode.
     */
    private int kickedCode = 3016;
    /**
     * Second error code on which handleRoomException closes the room.
     */
    private int dismissedCode = 3017;
    /**
     * RestException code on which createRoom and enterRoom look up the room the server still
     * holds, leave it, and retry once.
     */
    private int alreadyInRoomCode = 3014;
    /**
     * -1 means no seat is pending. This class only stores the value through the setter and returns
     * it through the getter.
     */
    private int pendingSeatId = -1;

    /**
     * Copy-on-write set: notifyActionListeners can iterate while listeners are added or removed on
     * other threads, and adding the same listener twice keeps one entry.
     */
    private Set<IRoomActionListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Finishes an entry once the room is known. On a fresh entry (socketClear false) any game is
     * hidden and the wheel game reset first. showMessage schedules the web-link post and the
     * welcome work. scheduleWebLink reads the currentRoom field rather than roomInfo, so callers
     * set currentRoom before calling. The rest runs on a new plain thread, so the caller returns
     * before the welcome lines and stats refresh happen.
     */
    private void enterRoomAsync(RoomInfo roomInfo, boolean showMessage, boolean socketClear) {
        final boolean finalShowMessage = showMessage;
        final RoomInfo finalRoomInfo = roomInfo;
        if (!socketClear) {
            GameManager.getInstance().hideGame(false);
            WheelGameManager.getInstance().reset();
        }
        if (showMessage) {
            scheduleWebLink();
        }
        new Thread(() -> runEnterRoomTasks(finalShowMessage, finalRoomInfo)).start();
    }

    /**
     * Clears all per-room state and ends with currentRoom = null; the argument is not read.
     * History, join times, the countdown, pending messages, the VIP queue and the wheel, game and
     * gift-send managers are all reset, so the next room starts empty.
     */
    private void resetRoomState(RoomInfo roomInfo) {
        messages.clear();
        clearJoinTimes();
        cancelCountDown();
        clearMessages();
        WheelGameManager.getInstance().release();
        pendingVipUsers.clear();
        GameManager.getInstance().clear();
        RoomGiftSendManager.getInstance().clear();
        currentRoom = null;
    }

    /**
     * Local copy of a closed mic, matched by seat id. The local microphone is muted only when the
     * seat holds the current user. The occupant's speaking mark is cleared and micStatus set to 0,
     * then the speaker list is rebuilt, which drops this seat. The loop stops at the first
     * matching seat.
     */
    private void closeSeatMicLocal(int seatId) {
        if (currentRoom != null) {
            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getSeatId() == seatId) {
                    if (seatInfo.getUser().getUserId() == UserManager.getInstance().getUser().userId) {
                        VoiceEngineManager.getInstance().setMicEnabled(false);
                    }
                    seatInfo.getUser().setSpeaking(false);
                    seatInfo.setMicStatus(0);
                    updateVoiceChannelUsers(currentRoom);
                    break;
                }
            }
        }
    }

    /**
     * Lazy holder idiom: the JVM builds the instance on first access to HOLDER, and class
     * initialisation makes that thread-safe without a lock.
     */
    public static RoomManager getInstance() {
        return HOLDER.instance;
    }

    /**
     * Posts a delayed task on the inherited handler when the current room has a web link with a
     * non-empty URL. delayTime is multiplied by 1000, so a delay of 5 becomes 5000 ms. The task
     * calls sendWebLinkMessage, which reads currentRoom again when it fires, so nothing is added
     * if the room was left by then.
     */
    private void scheduleWebLink() {
        if (currentRoom != null) {
            WebLink link = currentRoom.getWebLink();
            if (link != null && !TextUtils.isEmpty(link.getLinkUrl())) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendWebLinkMessage();
                    }
                }, link.getDelayTime() * 1000);
            }
        }
    }

    /**
     * Creates the map on first use, then overwrites any earlier time for the user, so only the
     * latest join counts for throttling.
     */
    private void recordJoinTime(long userId, long time) {
        if (joinTimes == null) {
            joinTimes = new ConcurrentHashMap<>();
        }
        joinTimes.put(userId, time);
    }

    /**
     * Empty; the fields are ready from their initialisers, and joinTimes is created on demand.
     */
    public void init() {
    }

    /**
     * Clears the seat held by a user who went offline, matched by user id rather than seat id. The
     * local microphone is muted when that user is the current user, and the speaker list is
     * rebuilt. The seat-update event is posted even when no seat matched.
     */
    private void removeOfflineUser(UserBase userBase) {


        if (currentRoom != null) {
            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getUser() != null && seatInfo.getUser().getUserId() == userBase.getUserId()) {
                    {
                        if (userBase.getUserId() == UserManager.getInstance().getUser().userId) {
                            VoiceEngineManager.getInstance().setMicEnabled(false);
                        }
                        seatInfo.setUser(null);
                        updateVoiceChannelUsers(currentRoom);
                        break;
                    }
                }
            }
        }
        postSeatUpdateEvent();
    }

    /**
     * Runs a 15-tick countdown through RxTools, unsubscribing any earlier one first so only one is
     * active. Only completion does anything; ticks, start and error are ignored.
     */
    private void startCountDown() {
        if (countDown != null) {
            countDown.unsubscribe();
        }
        countDown = RxTools.countDown(15, new RxTools.IRxCountDown() {
            @Override
            public void onTick(int n) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                // Checked again at completion because the room may have been left meanwhile;
                // resetRoomState normally cancels the countdown before that.
                if (currentRoom != null && joined) {
                    sendRoomTipMessage();
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Linear lookup by seat id in the given room, which need not be currentRoom. Returns null for
     * a null room, a null seat list or no match.
     */
    private SeatInfo findSeat(int seatId, RoomInfo netRoom) {
        if (netRoom != null) {
            List<SeatInfo> seatInfoList = netRoom.getSeats();
            if (seatInfoList != null) {
                for (SeatInfo seatInfo : seatInfoList) {
                    if (seatInfo.getSeatId() == seatId) {
                        return seatInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * For each receiver id in the JSON array, every seat holding that user gets the animation flag
     * and effect URL, with resultImageUrl cleared; giftIconUrl is not read. One GameGiftEvent with
     * position -1 is posted per id, so three ids post three events. A bad entry is logged and
     * skipped, and later ids still run.
     */
    private void playGameEffects(JSONArray receiveIds, String giftIconUrl, String effectUrl) {

        if (currentRoom != null) {

            int length = receiveIds.length();
            for (int i = 0; i < length; i++) {
                try {
                    long long1 = receiveIds.getLong(i);
                    for (SeatInfo seatInfo : currentRoom.getSeats()) {
                        RoomUser user = seatInfo.getUser();
                        if (user != null && user.getUserId() == long1) {
                            user.setPlayAnimation(true);
                            user.setAnimationUrl(effectUrl);
                            user.setResultImageUrl(null);
                        }
                    }
                    GameGiftEvent event = new GameGiftEvent();
                    event.setPosition(-1);
                    EventBus.getDefault().post(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A type 4 line with no text, added to history and posted as a RoomMessageEvent so the UI
     * shows it at once.
     */
    private void sendRoomTipMessage() {
        RoomMessage message = new RoomMessage();
        message.setType(4);
        messages.add(message);
        RoomMessageEvent event = new RoomMessageEvent();
        event.setMessage(message);
        EventBus.getDefault().post(event);
    }

    /**
     * Two passes over the seats. The first counts seats with a user, micStatus 1 and seatStatus 1;
     * the second fills an array of exactly that size with their user ids in seat order. Example:
     * seats A (mic 1, open), B (mic 0, open), C (mic 1, open) give count 2 and the array {A, C}.
     * When the count is 0, setSpeakers is not called.
     */
    private void updateVoiceChannelUsers(RoomInfo roomInfo) {
        if (roomInfo != null) {
            List<SeatInfo> allSeats = roomInfo.getSeats();
            if (allSeats != null) {
                int onlineCount = 0;
                for (SeatInfo seatInfo : allSeats) {
                    if (seatInfo.getUser() != null &&
                            seatInfo.getMicStatus() == 1 &&
                            seatInfo.getSeatStatus() == 1) {
                        onlineCount++;
                    }
                }
                if (onlineCount > 0) {
                    long[] userArray = new long[onlineCount];
                    int index = 0;
                    for (SeatInfo seatInfo : allSeats) {
                        UserBase base = seatInfo.getUser();
                        if (base != null && seatInfo.getMicStatus() == 1 &&
                                seatInfo.getSeatStatus() == 1) {
                            userArray[index++] = base.getUserId();
                        }
                    }
                    VoiceEngineManager.getInstance().setSpeakers(userArray);
                }
            }
        }
    }

    /**
     * Adds a type 8 line carrying the room's link to history only; no event is posted, so the UI
     * picks it up on its next read of getMessageList.
     */
    private void sendWebLinkMessage() {
        if (currentRoom != null) {
            if (currentRoom.getWebLink() != null) {
                RoomMessage message = new RoomMessage();
                message.setType(8);
                message.setmWebLink(currentRoom.getWebLink());
                messages.add(message);
            }
        }
    }

    /**
     * Throttle for join notices. It returns false when this user's last recorded join is at most
     * 60 000 ms old. Example: last join at t = 0 gives false at t = 59 999 and true at t = 60 001.
     * With no map or no entry for the user it returns true.
     */
    private boolean canNotifyJoin(long userId) {
        if (joinTimes == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (joinTimes.containsKey(userId)) {
            long last = joinTimes.get(userId);
            if (now - last <= 60 * 1000) {
                return false;
            }
        }
        return true;
    }

    /**
     * Insert at the head keeps the welcome line first even when other messages were added before
     * the entry thread ran.
     */
    private void addWelcomeMessage() {

        RoomMessage message = new RoomMessage();
        message.setType(3);
        message.setTextContent(KlCore.getContext().getString(R.string.voiceroom_welcome));
        messages.add(0, message);
    }

    /**
     * LocaleException is thrown without a throws clause, so it is unchecked. Because the method is
     * declared void, callers add throw null after it to tell the compiler the path ends.
     */
    private void throwRoomException(String msg) {
        Throwable throwable = new Throwable(msg);
        LocaleException exception = new LocaleException(throwable);

        LogUtil.d("alex_room", "throwException ：" + msg);
        throw exception;
    }

    /**
     * Blocking join of a known room. joinRongyunRoom is tried first; on failure with needCreate
     * set, createRongyunRoom is called instead, and any other failure throws through
     * throwStatusError. The voice channel is then joined with the room's channel key and the room
     * id as channel name. After that the mic is optionally set from the user's seat, the speaker
     * list is published, and the room is marked joined and current. A null room throws "join
     * failed".
     */
    private RoomInfo joinExistingRoomSync(RoomInfo roomInfo, boolean musicOn) {
        LogUtil.d("alex_room", "joinExistRoomSync start：" + roomInfo + "  " +
                musicOn);
        if (roomInfo != null) {
            RongyunStatus rongyunStatus = joinRongyunRoom(roomInfo.getRongyunId());
            if (!rongyunStatus.isSuccess()) {
                if (!rongyunStatus.needCreate()) {
                    throwStatusError(rongyunStatus);
                    // throwStatusError always throws
                    throw null;
                }
                LogUtil.d("alex_room", "融云房间不存在，" +
                        "重新建一个房间");
                rongyunStatus = createRongyunRoom(roomInfo.getRongyunId());
                if (!rongyunStatus.isSuccess()) {
                    throwStatusError(rongyunStatus);
                    // throwStatusError always throws
                    throw null;
                }
                VoiceEngineManager.getInstance().joinChannel(roomInfo.getChannelKey(),
                        String.valueOf(roomInfo.getRoomId()));
            } else {
                LogUtil.d("alex_room", "加入融云房间成功，融云id：" +
                        roomInfo.getRongyunId());
                VoiceEngineManager.getInstance().joinChannel(roomInfo.getChannelKey(),
                        String.valueOf(roomInfo.getRoomId()));
                LogUtil.d("alex_room", "加入声网房间成功");
            }
            // With musicOn false the mic is left as it was; enterRoom always passes false.
            if (musicOn) {
                VoiceEngineManager.getInstance().setMicEnabled(shouldOpenMic(roomInfo));
            }
            // Published before the room becomes current, from the given roomInfo, so the engine
            // has the speaker list as soon as the channel is joined.
            updateVoiceChannelUsers(roomInfo);
            setRoomAction(RoomActionEnum.JOINED_ROOM);
            joined = true;
            currentRoom = roomInfo;
            return roomInfo;
        }
        throwRoomException("join failed");
        // throwRoomException always throws
        throw null;


    }

    /**
     * Body of the thread started by enterRoomAsync. With showMessage it adds the welcome line and,
     * for non-owners, starts the tip countdown. Then it refreshes the room stats, logging any
     * failure without stopping. Finally, after a one-second sleep, it posts the announcement, so
     * that line arrives about a second after the welcome line; an interrupt skips it silently.
     */
    private void runEnterRoomTasks(boolean showMessage, RoomInfo finalRoomInfo) {
        try {
            {
                if (showMessage) {
                    addWelcomeMessage();
                    if (!isRoomOwner()) {
                        startCountDown();
                    }
                }
                {

                    {
                        finalRoomInfo.refreshStats();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("robin", "", e);
        }

        {
            if (showMessage) {
                try {
                    Thread.sleep(1000);
                    sendWelcomeMessage(finalRoomInfo);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * Clearing before dropping the reference empties the map for anyone still holding it. After
     * this, canNotifyJoin returns true for everyone until recordJoinTime creates a new map.
     */
    private void clearJoinTimes() {
        if (joinTimes != null) {
            joinTimes.clear();
            joinTimes = null;
        }
    }

    /**
     * Called from onStopped. It hands the current roomAction to every registered listener on the
     * calling thread.
     */
    private void notifyActionListeners() {

        if (listeners != null) {
            for (IRoomActionListener listener : listeners) {
                listener.onRoomAction(roomAction);
            }
        }
    }

    /**
     * Blocking leave of the current room, returning true. With no room it only announces
     * LEAVE_ROOM and returns false, so listeners still learn that no room is joined.
     */
    public boolean leaveRoom() {
        if (currentRoom != null) {
            leaveRoomSync(currentRoom);
            return true;
        }
        setRoomAction(RoomActionEnum.LEAVE_ROOM);
        return false;
    }

    public boolean stopCurrentGame() {
        GameManager.getInstance().stopGame();
        return true;
    }

    /**
     * Counterpart of closeSeatMicLocal for an opened mic. The local microphone is enabled only
     * when the seat holds the current user; micStatus becomes 1 and the speaker list is rebuilt so
     * the seat is heard. The speaking mark is left as it was.
     */
    public void openSeatMicLocal(int seatId) {
        if (currentRoom != null) {
            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getSeatId() == seatId) {

                    if (seatInfo.getUser().getUserId() == UserManager.getInstance().getUser().userId) {
                        VoiceEngineManager.getInstance().setMicEnabled(true);
                    }
                    seatInfo.setMicStatus(1);
                    updateVoiceChannelUsers(currentRoom);
                    break;
                }
            }
        }
    }

    /**
     * Blocking REST call. The local seat is changed only when a response object came back, and the
     * return value says whether it did. A RestException from execute reaches the caller.
     */
    public boolean closeMicrophone(long roomId, int seatId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/CloseMicrophone");
        builder.params("room_id", roomId);
        builder.params("seat_id", seatId);
        BaseResponse closeResponse = builder.build(BaseResponse.class).execute();
        if (closeResponse != null) {
            closeSeatMicLocal(seatId);
            return true;
        }
        return false;
    }

    /**
     * Same shape as closeMicrophone: server first, then openSeatMicLocal only when a response came
     * back.
     */
    public boolean openMicrophone(long roomId, int seatId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/OpenMicrophone");
        builder.params("room_id", roomId);
        builder.params("seat_id", seatId);
        BaseResponse response = builder.build(BaseResponse.class).execute();
        if (response != null) {
            openSeatMicLocal(seatId);
            return true;
        }
        return false;
    }

    /**
     * seatStatus 0 is the closed state: isSeatAvailable then reports the seat as unavailable and
     * updateVoiceChannelUsers leaves it out. The occupant and mic flag are not touched.
     */
    public void markSeatClosed(int seatId) {
        if (currentRoom != null) {
            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getSeatId() == seatId) {
                    seatInfo.setSeatStatus(0);
                    break;
                }
            }
        }
    }

    /**
     * Opens the room message page via ARouter only while a room exists; otherwise it announces
     * LEAVE_ROOM.
     */
    public void openRoomMessages(Context activity) {
        if (currentRoom != null) {
            ARouter.getInstance().build("/message/voiceroom").navigation(activity);
        } else {
            setRoomAction(RoomActionEnum.LEAVE_ROOM);
        }
    }

    /**
     * Blocking create under the instance lock, so it cannot interleave with enterRoom. A joined
     * room is left first. If the server answers with alreadyInRoomCode, the room it still holds is
     * fetched and left, and the create is sent once more; any other code, or no room found, is
     * rethrown. After a successful create the channels are joined and entry is finished with
     * socketClear true, so games are not reset.
     */
    public RoomInfo createRoom(String name, int type, int mic) {
        synchronized (this) {
            if (currentRoom != null && joined) {
                leaveRoomSync(currentRoom);
            }
            RoomRes res;
            try {
                RestClientBuilder builder = RestClient.builder();
                // subSequence sends at most the first 20 UTF-16 chars; a 25-char name sends chars
                // 0 to 19, and a short name goes unchanged.
                builder.params("name", name.subSequence(0, Math.min(name.length(), 20)));
                builder.params("category", type);
                builder.params("need_apply_microphone", mic);
                builder.url("/xchat/voiceRoom/voiceRoomApi/CreateVoiceRoom");

                res = builder.build(RoomRes.class).execute();
            } catch (RestException exception) {
                if (exception.getCode() == alreadyInRoomCode) {
                    LogUtil.d("alex_room", "创建的时候发现在其它房间,先查询");
                    // This local shadows the field. It holds the server's view of the room, which
                    // may differ from the one the client thinks it is in.
                    RoomInfo currentRoom = fetchCurrentRoom();
                    if (currentRoom != null) {
                        LogUtil.d("alex_room", "查询到当前房间：" + currentRoom.getRoomId());
                        leaveRoomSync(currentRoom);

                        RestClientBuilder builder = RestClient.builder();
                        builder.params("name", name.subSequence(0, Math.min(name.length(), 20)));
                        builder.params("category", type);
                        builder.params("need_apply_microphone", mic);
                        builder.url("/xchat/voiceRoom/voiceRoomApi/CreateVoiceRoom");
                        res = builder.build(RoomRes.class).execute();
                    } else {
                        throw exception;
                    }

                } else {
                    throw exception;
                }
            }

            RoomInfo roomInfo = parseRoomInfo(res);
            LogUtil.d("alex_room", "创建房间成功：" + roomInfo.getRoomId());
            if (roomInfo != null) {
                // A new room is created with createRongyunRoom directly instead of joined, unlike
                // joinExistingRoomSync.
                RongyunStatus rongyunStatus = createRongyunRoom(roomInfo.getRongyunId());
                if (!rongyunStatus.isSuccess()) {
                    throwStatusError(rongyunStatus);
                    // throwStatusError always throws
                    throw null;
                }
                LogUtil.d("alex_room", "加入融云房间成功,id：" +
                        roomInfo.getRongyunId());
                VoiceEngineManager.getInstance().joinChannel(roomInfo.getChannelKey(),
                        String.valueOf(roomInfo.getRoomId()));
                LogUtil.d("alex_room", "加入声网房间成功,id：" + roomInfo.getRongyunId());
                // joined and currentRoom are set before enterRoomAsync because scheduleWebLink
                // reads currentRoom to find the link.
                joined = true;
                currentRoom = roomInfo;
                enterRoomAsync(roomInfo, true, true);
                setRoomAction(RoomActionEnum.JOINED_ROOM);
                return roomInfo;
            }
            throwRoomException("create failed");
            // throwRoomException always throws
            throw null;
        }
    }

    /**
     * seatStatus 1 reopens the seat for isSeatAvailable and for the speaker list in
     * updateVoiceChannelUsers.
     */
    public void markSeatOpened(int seatId) {
        if (currentRoom != null) {
            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getSeatId() == seatId) {
                    seatInfo.setSeatStatus(1);
                    break;
                }
            }
        }
    }

    /**
     * Posts CLOSE_ROOM at once, then in a background task leaves the voice channel and quits the
     * room by its rongyun id, ignoring any failure. Unlike leaveRoomSync, no leave or close REST
     * call is made. handleRoomException uses this path for the dismissed and kicked codes.
     */
    public void closeRoom() {
        postOperationEvent(RoomOperation.CLOSE_ROOM, null, 0);
        RxTools2Kt.runAsync(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                try {
                    VoiceEngineManager.getInstance().leaveChannel();
                    if (currentRoom != null) {
                        quitRongyunRoom(currentRoom.getRongyunId());
                    }
                } catch (Exception e) {
                }
                // Runs after the try even when leaving failed, so local state is cleared in every
                // case.
                setRoomAction(RoomActionEnum.LEAVE_ROOM);
                RoomManager.this.joined = false;
                resetRoomState(currentRoom);
                return true;
            }

            @Override
            public void onSuccess(Object aBoolean) {
            }

            @Override
            public void onError(@NotNull LocaleException localeException) {
            }
        });
    }

    /**
     * Server first, then the local seat gets seatStatus 1 if a response came. It returns true
     * either way, so only an exception reports failure to the caller.
     */
    public boolean openSeat(long roomId, int seatId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/OpenSeat");
        builder.params("room_id", roomId);
        builder.params("seat_id", seatId);
        BaseResponse closeResponse = builder.build(BaseResponse.class).execute();
        if (closeResponse != null) {
            markSeatOpened(seatId);
        }
        return true;
    }

    /**
     * Returns the list index, not the seat id, of the first seat with no user or user id 0; -1
     * when every seat is taken or there is no list. Example: seats [A, empty, B] give 1.
     * currentRoom must be non-null.
     */
    public int findFirstEmptySeat() {
        List<SeatInfo> allSeats = currentRoom.getSeats();
        int index = 0;
        if (allSeats != null) {
            for (SeatInfo seatInfo : allSeats) {
                UserBase base = seatInfo.getUser();
                if (base != null && base.getUserId() != 0) {
                    index++;
                } else {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Applies shouldOpenMic to the engine: the mic is on only when the user's own seat has an open
     * mic and an open seat.
     */
    public void updateMicState(RoomInfo roomInfo) {
        if (roomInfo != null) {
            VoiceEngineManager.getInstance().setMicEnabled(shouldOpenMic(roomInfo));
        }
    }

    /**
     * Only while joined and ready. Each pending message's content is cast to ImRoomGiftBean, and a
     * (num, effectUrl) pair is collected for every gift whose isEffect is 1. Returns null when not
     * joined or ready, or when nothing is buffered, and an empty list when messages exist but none
     * has an effect. The pending messages are expected to carry gift contents.
     */
    public List<Pair<Integer, String>> getGiftEffectList() {
        if (joined && ready && pendingMessages != null) {
            int count = pendingMessages.size();
            List<Pair<Integer, String>> effectUrls = new ArrayList<>();
            if (count > 0) {
                for (RoomMessage message : pendingMessages) {
                    ImRoomGiftBean giftBean = (ImRoomGiftBean) message.getMessageContent();
                    if (giftBean.getGift_info() != null &&
                            giftBean.getGift_info().getIsEffect() == 1) {
                        Pair<Integer, String> pair = new
                                Pair<>(giftBean.getNum(),
                                giftBean.getGift_info().getEffectUrl());
                        effectUrls.add(pair);
                    }
                }
                return effectUrls;
            }
        }
        return null;
    }

    /**
     * Server-driven close: shows a toast, tells VoiceTimeManager, starts a background leave, then
     * posts CLOSE_ROOM with the current room id, or 0 when there is no room.
     */
    public void onOvertimeClose() {
        CommonToast.showRes(R.string.overtime_close);
        VoiceTimeManager.getInstance().onServerNotifyClose();
        leaveRoomAsync();
        postOperationEvent(RoomOperation.CLOSE_ROOM, null,
                currentRoom != null ? currentRoom.getRoomId() : 0L);
    }

    /**
     * Returns the buffered list itself, not a copy, and only while joined and ready; otherwise
     * null.
     */
    public List<RoomMessage> getMessages() {
        if ((joined && ready && pendingMessages != null)) {
            return pendingMessages;
        }
        return null;
    }

    /**
     * Builds a SeatInfo from each server seat and sorts the list by seat id, so list index follows
     * seat order. Example: server ids 3, 1, 2 end as 1, 2, 3. It then converts to RoomInfo and
     * hands the room's wheel game info to WheelGameManager, so every parse, even for a lookup,
     * updates the wheel game.
     */
    public RoomInfo parseRoomInfo(RoomRes res) {
        ResRoomInfo resRoomInfo = res.getData();

        List<SeatInfo> seatInfoList = new ArrayList<>();
        int seatCount = 0;
        for (ResSeatInfo serData : resRoomInfo.getSeats()) {
            int seatId = serData.getSeatId();
            seatCount = Math.max(seatCount, seatId);

            SeatInfo seatInfo = new SeatInfo(serData.getSeatId(),
                    serData.getMicStatus(),
                    serData.getSeatStatus(),
                    serData.getExtra(),
                    serData.getUser());
            seatInfoList.add(seatInfo);
        }
        // Ascending by seat id. Collections.sort is stable, so seats with the same id keep their
        // server order.
        Collections.sort(seatInfoList, new Comparator<SeatInfo>() {
            @Override
            public int compare(SeatInfo o1, SeatInfo o2) {
                if (o1.getSeatId() == o2.getSeatId()) {
                    return 0;
                } else if (o1.getSeatId() > o2.getSeatId()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        RoomInfo roomInfo = resRoomInfo.toRoomInfo(seatInfoList);
        WheelGameManager.getInstance().setGameInfo(roomInfo.getWheelGameInfo());
        return roomInfo;
    }

    /**
     * The VIP users queued before ready, as the live list; null when not joined, not ready or no
     * list.
     */
    public synchronized List<RoomUser> getRoomUsers() {
        if (!joined || !ready || pendingVipUsers == null) {
            return null;
        }
        return pendingVipUsers;
    }

    /**
     * Snapshot of the logged-in user as a RoomUser, taken from UserManager. takeSeat uses it to
     * seat the current user.
     */
    public RoomUser buildSelfRoomUser() {
        UserInfo user = UserManager.getInstance().getUser();

        RoomUser roomUser = new RoomUser();
        roomUser.setUserId(user.userId);
        roomUser.setAvatar(user.avatar);
        roomUser.setNickname(user.nickname);
        roomUser.setBirthday(user.birthday);
        roomUser.setType(user.type);
        roomUser.setVip(user.is_vip);

        return roomUser;
    }

    /**
     * Blocking query of the room the server has this user in. createRoom and enterRoom use it
     * after alreadyInRoomCode. Parsing the result also updates WheelGameManager.
     */
    public RoomInfo fetchCurrentRoom() {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/GetCurrentRoom");

        RoomRes res = builder.build(RoomRes.class).execute();
        RoomInfo roomInfo = parseRoomInfo(res);
        return roomInfo;
    }

    /**
     * Raw List holding the live history; callers see later appends too.
     */
    public List getMessageList() {
        return messages;
    }

    /**
     * Background refresh of currentRoom via RoomInfo.refresh. Both the result and any error are
     * ignored, so callers get no signal that it finished.
     */
    public void refreshRoom() {
        RxTools2Kt.runAsync(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                if (currentRoom != null) {
                    currentRoom.refresh();
                }
                return true;
            }

            @Override
            public void onSuccess(@NotNull Object o) {}

            @Override
            public void onError(@NotNull LocaleException e) {}
        });
    }

    public int getPendingSeatId() {
        return pendingSeatId;
    }

    /**
     * Blocking; the response is not read, and true is returned unless execute throws.
     */
    public boolean refuseSit(long roomId, int seatId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/RefuseSit");
        builder.params("room_id", roomId);
        builder.params("seat_id", seatId);

        GotSeatBean res = builder.build(GotSeatBean.class).execute();
        return true;
    }

    /**
     * First seat in the given room whose user id equals the logged-in user's; null for a null
     * room, a null list or no seat.
     */
    public SeatInfo findMySeat(RoomInfo roomInfo) {
        if (roomInfo != null) {
            List<SeatInfo> allSeats = roomInfo.getSeats();
            if (allSeats != null) {
                for (SeatInfo seatInfo : allSeats) {
                    UserBase base = seatInfo.getUser();
                    if (base != null && base.getUserId() == UserManager.getInstance().getUser().userId) {
                        return seatInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Synchronized, though the copy-on-write set would already allow concurrent removal.
     */
    public synchronized void removeListener(IRoomActionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Clears the seat with this id whoever sits there; userId only decides whether the local
     * microphone is muted. The speaker list is rebuilt, but no seat-update event is posted here;
     * callers post it.
     */
    public void removeSeatUser(int seatId, long userId) {
        if (currentRoom != null) {
            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getSeatId() == seatId) {

                    {
                        if (userId == UserManager.getInstance().getUser().userId) {
                            VoiceEngineManager.getInstance().setMicEnabled(false);
                        }
                        seatInfo.setUser(null);
                        updateVoiceChannelUsers(currentRoom);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies vip, sign, birthday and nick id onto the first seated user with the same id and
     * returns that seated object, so the seat list and the caller share it. Null when the user
     * holds no seat.
     */
    public RoomUser updateRoomUserFromUser(User user) {


        if (currentRoom != null) {
            List<SeatInfo> seatInfoList = currentRoom.getSeats();
            if (seatInfoList != null) {
                for (SeatInfo seatInfo : seatInfoList) {
                    RoomUser user1 = seatInfo.getUser();
                    if (user1 != null && user1.getUserId() == user.getUserId()) {
                        user1.setVip(user.getVip());
                        user1.setSign(user.getSign());
                        user1.setBirthday(user.getBirthday());
                        user1.setNick_id(user.getNick_id());
                        return user1;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 将用户放到对应的麦位
     *
     * @param seatId
     * @param roomUser
     */
    public void seatUser(int seatId, RoomUser roomUser) {
        // clearUserSeat runs with the user's id before the target seat is filled. The seat gets
        // micStatus 1 and the new occupant, and the local microphone is enabled only when that
        // occupant is the current user. The loop ends at the first matching seat.
        if (currentRoom != null) {
            currentRoom.clearUserSeat(roomUser.getUserId());

            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getSeatId() == seatId) {

                    {
                        if (roomUser.getUserId() == UserManager.getInstance().getUser().userId) {
                            VoiceEngineManager.getInstance().setMicEnabled(true);
                        }
                        seatInfo.setMicStatus(1);
                        seatInfo.setUser(roomUser);
                        updateVoiceChannelUsers(currentRoom);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the Gson JSON stored under ROOM_GIFTS by cacheGifts; returns null when nothing is
     * stored.
     */
    public GiftToolsResponse getCachedGifts() {
        String cache = SPUtils.getInstance().getString("ROOM_GIFTS");
        if (!TextUtils.isEmpty(cache)) {
            GiftToolsResponse response = GsonUtil.fromJson(cache, GiftToolsResponse.class);
            LogUtil.d("alex_room", "取到缓存礼物列表");
            return response;
        }
        return null;
    }

    /**
     * Serialises the whole response with Gson into SPUtils under ROOM_GIFTS; a null response
     * leaves the cache as it was.
     */
    public void cacheGifts(GiftToolsResponse response) {
        if (response != null) {
            LogUtil.d("alex_room", "保存礼物列表");

            SPUtils.getInstance().put("ROOM_GIFTS",
                    GsonUtil.toJson(response));
        }
    }

    public RoomInfo getRoomInfo() {
        return currentRoom;
    }

    /**
     * Builds and posts a RoomOperationEvent without a seat id. roomId 0 is used by callers that
     * have no room id at hand.
     */
    public void postOperationEvent(RoomOperation operation, RoomUser roomUser,
                                   long roomId) {
        RoomOperationEvent event = new RoomOperationEvent();
        event.setOperation(operation);
        event.setRoomId(roomId);
        event.setUser(roomUser);
        EventBus.getDefault().post(event);
    }

    /**
     * i is a list position; positions at or beyond the list size give null, as does having no
     * room.
     */
    public SeatInfo getSeatInfo(int i) {
        if (currentRoom != null && i < currentRoom.getSeats().size()) {
            return currentRoom.getSeats().get(i);
        } else {
            return null;
        }
    }

    /**
     * Like postOperationEvent but also carries the seat id, for seat applications.
     */
    public void postOperationEventWithSeat(RoomOperation event,
                                           RoomUser roomUser, long roomId,
                                           int seatId) {
        RoomOperationEvent operationEvent = new RoomOperationEvent();
        operationEvent.setOperation(event);
        operationEvent.setUser(roomUser);
        operationEvent.setRoomId(roomId);
        operationEvent.setSeatId(seatId);
        EventBus.getDefault().post(operationEvent);
    }

    /**
     * Carries no data; receivers re-read the seat list from getRoomInfo.
     */
    public void postSeatUpdateEvent() {
        RoomSeatUpdateEvent event = new RoomSeatUpdateEvent();
        EventBus.getDefault().post(event);
    }

    /**
     * Position of the seat in the sorted list. 0 comes back both for the first seat and when there
     * is no match or no room.
     */
    public int indexOfSeat(int seatId) {
        if (currentRoom != null) {
            List<SeatInfo> seatInfoList = currentRoom.getSeats();
            if (seatInfoList != null) {
                int index = 0;
                for (SeatInfo seatInfo : seatInfoList) {
                    if (seatInfo.getSeatId() == seatId) {
                        return index;
                    }
                    index++;
                }
            }
        }
        return 0;
    }

    public void setRoomAnnouncement(String roomAnnouncement) {
        if (currentRoom != null) {
            currentRoom.setAnnouncement(roomAnnouncement);
        }
    }

    public GiftInfo getGiftInfo() {
        return giftInfo;
    }

    /**
     * Synchronized so two stat updates do not interleave on the same RoomInfo.
     */
    public synchronized void updateRoomStats(long online, long receiveWeekDiamond,
                                             long receiveDayDiamond) {
        if (currentRoom != null) {
            currentRoom.updateStats(online, receiveWeekDiamond,
                    receiveDayDiamond);
        }
    }

    /**
     * Applies a pushed room notice. Notices for another room id, or arriving with no room, are
     * logged and dropped. Cases 1 to 6 change the local seat list and post RoomSeatUpdateEvent.
     * Case 7 updates the announcement and adds a chat line. Cases 8 and 9 handle joins and offline
     * users and refresh the online count. Cases 10 to 13 cover balance and room closing, and 14 to
     * 16 games.
     */
    public void handleRoomNotify(ImRoomNtfBean data) {
        if (currentRoom == null || data.getRoom_id() != currentRoom.getRoomId()) {
            LogUtil.d("alex_room", "房间号怎么不一致");
            return;
        }

        switch (data.getAction_type()) {
            case 1://PUT_UP_SEAT
            {
                // The pushed action_user is seated as given, rather than rebuilt from UserManager
                // as in takeSeat.
                seatUser(data.getSeat_id(), data.getAction_user());
                postSeatUpdateEvent();
                break;
            }
            case 2://DOWN_SERT
            {
                removeSeatUser(data.getSeat_id(), data.getAction_user()
                        .getUserId());
                postSeatUpdateEvent();
                break;
            }
            case 3://CLOSE_SEAT
            {
                markSeatClosed(data.getSeat_id());
                postSeatUpdateEvent();
                break;
            }
            case 4://OPEN_SEAT
            {
                markSeatOpened(data.getSeat_id());
                postSeatUpdateEvent();
                break;
            }
            case 5://CLOSE_MIC
            {
                closeSeatMicLocal(data.getSeat_id());
                postSeatUpdateEvent();
                break;
            }
            case 6://OPEN_MIC
            {
                openSeatMicLocal(data.getSeat_id());
                postSeatUpdateEvent();
                break;
            }
            case 7://ANNOUNCEMENT
            {
                String extra = data.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        JSONObject jsonObject = new JSONObject(extra);
                        if (jsonObject.has("announcement")) {
                            // get returns Object, so the announcement must be a JSON string for
                            // this cast.
                            currentRoom.setAnnouncement((String) jsonObject.get("announcement"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                RoomMessageEvent event = new RoomMessageEvent();
                RoomMessage message = new RoomMessage();

                message.setContent(data);
                message.setType(1);
                // Both branches set the same text; only notifyAction differs, 2 when ready and 5
                // otherwise, 5 being what sendWelcomeMessage uses.
                if (isReady()) {
                    message.setTextContent(currentRoom.getAnnouncement());
                    message.setNotifyAction(2);
                } else {
                    message.setTextContent(currentRoom.getAnnouncement());
                    message.setNotifyAction(5);
                }
                event.setMessage(message);
                appendMessage(message);
                EventBus.getDefault().post(event);
                break;
            }
            case 8://USER_REGISER
            {
                RoomUser user = data.getAction_user();
                // A chat line is made only for the first join notice per user within 60 seconds;
                // notices without a user make none.
                if (user != null && canNotifyJoin(user.getUserId())) {
                    RoomMessageEvent event = new RoomMessageEvent();
                    RoomMessage message = new RoomMessage();

                    message.setContent(data);
                    message.setType(1);
                    message.setNotifyAction(3);
                    event.setMessage(message);
                    appendMessage(message);

                    // The join line is appended to history in both branches. VIP joins get a
                    // RoomJoinedVipUserEvent instead of the chat event, or are queued in
                    // pendingVipUsers before ready. The join time is recorded either way so
                    // canNotifyJoin throttles the next notice.
                    if (user.getVip() == 1) {
                        if (ready) {
                            RoomJoinedVipUserEvent event1 = new RoomJoinedVipUserEvent();
                            event1.setUser(user);
                            EventBus.getDefault().post(event1);
                        } else {
                            pendingVipUsers.add(user);
                        }
                        recordJoinTime(user.getUserId(), System.currentTimeMillis());
                    } else {
                        recordJoinTime(user.getUserId(), System.currentTimeMillis());
                        EventBus.getDefault().post(event);
                    }
                }

                // Outside the throttle block, so the online count is updated even when the join
                // line was suppressed.
                String extra = data.getExtra();
                if (!TextUtils.isEmpty(extra)) {

                    try {
                        JSONObject jsonObject = new JSONObject(extra);

                        if (jsonObject.has("online_num")) {
                            if (currentRoom != null) {
                                // The value is cast to int after get, so online_num must be an
                                // integral JSON value within int range.
                                currentRoom.setOnlineNum((int) jsonObject.get("online_num"));
                                RoomInfoChangeEvent roomInfoChangeEvent = new RoomInfoChangeEvent();
                                EventBus.getDefault().post(roomInfoChangeEvent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
            case 9://USER_OFFLINE
            {
                // removeOfflineUser posts the seat-update event itself; this branch then updates
                // the online count from extra, as case 8 does.
                removeOfflineUser(data.getAction_user());
                String extra = data.getExtra();
                if (!TextUtils.isEmpty(extra)) {

                    try {
                        JSONObject jsonObject = new JSONObject(extra);
                        if (jsonObject.has("online_num")) {
                            if (currentRoom != null) {
                                currentRoom.setOnlineNum((int) jsonObject.get("online_num"));
                                RoomInfoChangeEvent roomInfoChangeEvent = new RoomInfoChangeEvent();
                                EventBus.getDefault().post(roomInfoChangeEvent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
            case 10://GET_BALANCE
            {
                // Balance notice: only VoiceTimeManager is refreshed, and no UI event is posted
                // here.
                VoiceTimeManager.getInstance().refreshTimeObj();
                break;
            }
            case 11: //ROOM_CLOSE_SOON
                onOvertimeClose();
                break;
            // Same close path as case 13 but without checking ownership.
            case 12: //COMPEERE_OFFLINE
                CommonToast.show(KlCore.getContext().getString(R.string.host_close_room));
                leaveRoomAsync();
                postOperationEvent(RoomOperation.CLOSE_ROOM, null, data.getRoom_id());
                break;
            case 13: //ROOM_CLOSE
                // Ownership is read before leaveRoomAsync, whose reset clears currentRoom and
                // would make isRoomOwner false.
                if (isRoomOwner()) {
                    CommonToast.show(KlCore.getContext().getString(R.string.you_live_room_dismissed));
                } else {
                    CommonToast.show(KlCore.getContext().getString(R.string.room_dismissed));
                }
                leaveRoomAsync();
                postOperationEvent(RoomOperation.CLOSE_ROOM, null, data.getRoom_id());
                break;
            case 14: //GAME_HIDE 游戏入口隐藏的通知
                // The notice also marks a truth-or-dare round starting; the reload brings it.
                refreshRoom();
                // A non-null gameConfig shows the game entry for this room; otherwise the game is
                // hidden, passing the ready flag.
                if (currentRoom != null && currentRoom.getGameConfig() != null) {
                    GameManager.getInstance().showGame(currentRoom.getGameConfig(), currentRoom, true);
                } else {
                    GameManager.getInstance().hideGame(isReady());
                }
                break;
            case 15: //游戏礼物
                // extra holds receive_user_ids, game_effect_url, gift_icon and gift_diamond_sum;
                // missing keys default to null or 0. Effects play only when there are ids and a
                // non-empty effect URL. The room stats are refreshed in either case.
                String extra = data.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        JSONObject jsonObject = new JSONObject(extra);
                        //接收礼物的userid
                        JSONArray receiveIds = jsonObject.has("receive_user_ids") ? jsonObject.getJSONArray("receive_user_ids") : null;
                        //游戏效果地址
                        String gameEffectUrl = jsonObject.has("game_effect_url") ? jsonObject.getString("game_effect_url") : null;
                        //礼物图标地址
                        String giftIconUrl = jsonObject.has("gift_icon") ? jsonObject.getString("gift_icon") : null;
                        //礼物价值
                        int gift_diamond_sum = jsonObject.has("gift_diamond_sum") ? jsonObject.getInt("gift_diamond_sum") : 0;

                        LogUtil.d("alex_room", "giftIcon:" + giftIconUrl + "\ngift_effecturl:" + gameEffectUrl);
                        if (receiveIds != null && !TextUtils.isEmpty(gameEffectUrl) && !TextUtils.isEmpty(gameEffectUrl)) {
                            playGameEffects(receiveIds, giftIconUrl, gameEffectUrl);
                        }
                        currentRoom.refreshStats();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 16: //KING_TREASURE_END
                // Clears game state before telling the UI to close the adventure view.
                GameManager.getInstance().clear();
                CloseAdventureEvent closeAdventureEvent = new CloseAdventureEvent();
                EventBus.getDefault().post(closeAdventureEvent);
                break;
        }

    }

    /**
     * Flipping to true ends buffering in addPendingMessage and makes getMessages, getRoomUsers and
     * getGiftEffectList return their lists.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Applies a pushed seat operation; notices for another room, or with no room, are dropped.
     * Types 1, 4, 5 and 6 are only forwarded to the UI as RoomOperationEvent, while 2, 7 and 8
     * change local state. Types without a case, such as 3, are ignored.
     */
    public void handleRoomOperation(ImRoomOperationBean data) {
        if (currentRoom == null || data.getRoom_id() != currentRoom.getRoomId()) {
            LogUtil.d("alex_room", "房间号怎么不一致");
            return;
        }
        //1.申请上麦,2.上麦,4.邀请上麦,5.同意上麦邀请,6.拒绝上麦邀请
        switch (data.getOperation_type()) {
            case 1://APPLY_SEAT
            {
                postOperationEventWithSeat(RoomOperation.APPLY_MICRO,
                        data.getOperation_user(),
                        data.getRoom_id(), data.getSeat_id());
                break;
            }
            case 2://GET_SEAT
            {
                // takeSeat seats the current user, built from UserManager, not operation_user.
                takeSeat(data.getSeat_id());
                postSeatUpdateEvent();
                break;
            }
            case 4://INVITE_USER
            {
                postOperationEvent(RoomOperation.INVITE_MICRO,
                        data.getOperation_user(), data.getRoom_id());
                break;
            }
            case 5://ACCEPT_INVITE
            {
                postOperationEvent(RoomOperation.ACCEPT_INVITE,
                        data.getOperation_user(), data.getRoom_id());
                break;
            }
            case 6://REJECT_INVITE
            {
                postOperationEvent(RoomOperation.REJECT_INVITE,
                        data.getOperation_user(), data.getRoom_id());
                break;
            }
            case 7://KICK_SEAT
            {
                CommonToast.show(KlCore.getContext().getString(R.string.you_are_removed_from_seat));
                // removeSelfFromSeat clears the seat only when it holds the current user, and
                // mutes the local microphone.
                removeSelfFromSeat(data.getSeat_id());
                postOperationEvent(RoomOperation.BEEN_KICK_SEAT,
                        data.getOperation_user(),
                        data.getRoom_id());
                postSeatUpdateEvent();
                break;
            }
            case 8://KICK_USER
            {
                CommonToast.show(KlCore.getContext().getString(R.string.you_are_kickout_from_room));
                leaveRoomAsync();
                // Room id 0 here, unlike the close cases in handleRoomNotify, which pass the
                // notice's room id.
                postOperationEvent(RoomOperation.CLOSE_ROOM, null, 0);
                break;
            }
        }

    }

    public void setPendingSeatId(int pendingSeatId) {
        this.pendingSeatId = pendingSeatId;
    }

    @Override
    protected void onStopped() {
        // Hands the latest roomAction to the listeners.
        notifyActionListeners();
    }

    public boolean isReady() {
        return ready;
    }

    public void setRoomAction(RoomActionEnum roomAction) {
        // Stores the action before messaging the handler, so the stored value is in place when
        // that message is handled.
        this.roomAction = roomAction;
        handler.sendEmptyMessage(0);
    }

    public boolean isJoined() {
        return joined;
    }

    /**
     * Every seat holding the receiver gets the animation flag, effect URL and captured image. The
     * event carries the list index of the last matching seat, or 0 when none matched.
     */
    public void updateGameAnimation(long reveiveId, String captureView, String effectUrl) {
        if (currentRoom != null) {
            List<SeatInfo> seatInfos = currentRoom.getSeats();
            int validSeatId = 0;
            for (int i = 0; i < seatInfos.size(); i++) {
                RoomUser seatUser = seatInfos.get(i).getUser();
                if (seatUser != null && seatUser.getUserId() == reveiveId) {
                    seatUser.setPlayAnimation(true);
                    seatUser.setAnimationUrl(effectUrl);
                    seatUser.setResultImageUrl(captureView);
                    validSeatId = i;
                }
            }
            GameGiftEvent event = new GameGiftEvent();
            event.setPosition(validSeatId);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Same rule as shouldOpenMic, applied to currentRoom: true only when the user's own seat has
     * micStatus 1 and seatStatus 1.
     */
    public boolean needsMicOn() {
        if (currentRoom != null) {
            SeatInfo seatInfo = findMySeat(currentRoom);
            if (seatInfo != null && seatInfo.getMicStatus() == 1 && seatInfo.getSeatStatus() == 1) {
                LogUtil.i("alex_room", "需要打开mic");
                return true;
            }
        }
        LogUtil.i("alex_room", "需要关闭mic");
        return false;
    }

    /**
     * Blocking fetch of the banner list; returns whatever execute yields.
     */
    public VoiceRoomBannerInfo fetchVoiceBanners() {
        RestClientBuilder builder = RestClient.builder();
        builder.url("xchat/voiceRoom/voiceRoomApi/GetVoiceBannerList");
        VoiceRoomBannerInfo response = builder.build(VoiceRoomBannerInfo.class)
                .execute();
        return response;
    }

    /**
     * True only when the logged-in user sits in this room with micStatus 1 and seatStatus 1; a
     * null room or no seat gives false.
     */
    public boolean shouldOpenMic(RoomInfo roomInfo) {
        if (roomInfo != null) {
            SeatInfo seatInfo = findMySeat(roomInfo);
            if (seatInfo != null && seatInfo.getMicStatus() == 1 && seatInfo.getSeatStatus() == 1) {
                LogUtil.i("alex_room", "需要打开mic");
                return true;
            }
        }
        LogUtil.i("alex_room", "需要关闭mic");
        return false;
    }

    public void setVoiceEngineListener(VoiceEngineListener listener) {
        VoiceEngineManager.getInstance().setListener(listener);
    }

    /**
     * The room page is closing: the voice engine stops reporting speakers to it. The room itself
     * stays joined.
     */
    public void releaseResources() {
        setVoiceEngineListener(null);
    }

    /**
     * Reloads the current room from the server (blocking) and takes its seats and game state over;
     * returns the room, or null when none is joined.
     */
    public RoomInfo refreshRoomInfo() {
        // The field is read once into a local so the null check and the refresh act on the same
        // object even if the room is reset meanwhile.
        RoomInfo room = currentRoom;
        if (room != null) {
            room.refresh();
        }
        return room;
    }

    /**
     * Seats the current user on the seat id returned by the server, which may differ from the
     * requested seatId.
     */
    public boolean agreeSit(long roomId, int seatId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/AgreeSit");
        builder.params("room_id", roomId);
        builder.params("seat_id", seatId);
        GotSeatBean response = builder.build(GotSeatBean.class).execute();
        if (response != null) {
            takeSeat(response.getSeat_id());
            postSeatUpdateEvent();
            return true;
        }
        return false;
    }

    public boolean isRoomOwner() {
        // currentRoom must have a non-null owner when a room is set.
        return currentRoom != null && currentRoom.getOwner().getUserId() == UserManager.getInstance().getUser().userId;
    }

    /**
     * Posts a RoomSeatSpeakerEvent with the list position only when the speaking flag actually
     * changes. Example: a user at index 2 reported speaking twice in a row posts one event. All
     * seats are walked, so a user on two seats updates both.
     */
    public void setUserSpeaking(long userId, boolean speaking) {
        if (currentRoom != null) {
            int position = 0;
            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                RoomUser user = seatInfo.getUser();
                if (user != null && user.getUserId() == userId) {
                    if (speaking) {
                        if (!user.isSpeaking()) {
                            user.setSpeaking(true);
                            RoomSeatSpeakerEvent event = new RoomSeatSpeakerEvent();
                            event.setPosition(position);
                            EventBus.getDefault().post(event);
                        }
                    } else {
                        if (user.isSpeaking()) {
                            user.setSpeaking(false);
                            RoomSeatSpeakerEvent event = new RoomSeatSpeakerEvent();
                            event.setPosition(position);
                            EventBus.getDefault().post(event);
                        }
                    }
                }
                position++;
            }
        }
    }

    /**
     * Looks only at micStatus 1 for the seat id; seatStatus is ignored.
     */
    public boolean isSeatEnabled(int seatId) {
        if (currentRoom != null) {
            List<SeatInfo> seatInfos = currentRoom.getSeats();
            if (seatInfos != null) {
                for (SeatInfo seatInfo : seatInfos) {
                    if (seatInfo.getSeatId() == seatId) {
                        if (seatInfo.getMicStatus() == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * index is a list position. A seat is available when it has no occupant (null or user id 0)
     * and seatStatus is not 0.
     */
    public boolean isSeatAvailable(int index) {
        if (currentRoom != null) {
            SeatInfo seatInfo = currentRoom.getSeats().get(index);
            if (seatInfo.getUser() == null || seatInfo.getUser().getUserId() == 0) {
                if (seatInfo.getSeatStatus() != 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public void setGiftInfo(GiftInfo giftInfo) {
        this.giftInfo = giftInfo;
    }

    /**
     * Duplicates are ignored by the set.
     */
    public void addListener(IRoomActionListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    /**
     * True whenever seatStatus is anything other than 0, the value markSeatClosed writes.
     */
    public boolean isSeatBlocked(int index) {
        if (currentRoom != null) {
            SeatInfo seatInfo = currentRoom.getSeats().get(index);
            return seatInfo.getSeatStatus() != 0;
        }
        return false;
    }

    /**
     * Blocking lookup of any room by id; parsing also updates WheelGameManager.
     */
    public RoomInfo fetchRoomInfo(long roomId) {

        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/GetRoomInfo");
        builder.params("room_id", roomId);

        RoomRes res = builder.build(RoomRes.class).execute();
        RoomInfo roomInfo = parseRoomInfo(res);
        return roomInfo;
    }

    /**
     * 发送欢迎信息
     *
     * @param data
     */
    public void sendWelcomeMessage(RoomInfo data) {

        // Rooms without an announcement add nothing. Otherwise the text goes into history as a
        // type 1 line with notifyAction 5 and is posted to the UI.
        if (data != null && !TextUtils.isEmpty(data.getAnnouncement())) {
            RoomMessageEvent event = new RoomMessageEvent();
            RoomMessage message = new RoomMessage();
            message.setType(1);
            message.setTextContent(data.getAnnouncement());
            message.setNotifyAction(5);
            event.setMessage(message);
            appendMessage(message);
            EventBus.getDefault().post(event);
        }

    }

    /**
     * Occupied means a user object with a non-zero id; an object with id 0 counts as empty.
     */
    public boolean isSeatOccupied(int index) {
        if (currentRoom != null) {
            SeatInfo seatInfo = currentRoom.getSeats().get(index);
            return seatInfo.getUser() != null && seatInfo.getUser().getUserId() != 0;
        }
        return false;
    }

    public void addPendingMessage(RoomMessage roomMessage) {


        // Buffers only in the window between join and ready; before join or once ready the message
        // is dropped here.
        if (joined && !ready) {
            pendingMessages.add(roomMessage);
        }
    }

    /**
     * First seat whose user id matches; null when the user holds no seat or there is no room.
     */
    public SeatInfo findSeatOfUser(long userId) {
        if (currentRoom != null) {
            List<SeatInfo> seatInfos = currentRoom.getSeats();
            if (seatInfos != null) {
                for (SeatInfo seatInfo : seatInfos) {
                    UserBase base = seatInfo.getUser();
                    if (base != null && base.getUserId() == userId) {
                        return seatInfo;
                    }
                }
            }
        }
        return null;
    }

    public void openGiftPanel(Context context) {
        // userId 0 means no receiver is chosen, so the gift page opens at position 0.
        openGiftSelector(context, 0);
    }

    public void appendMessage(RoomMessage message) {
        // Appends without a room check, so messages can collect in history even with no room.
        messages.add(message);
    }

    /**
     * Builds the receiver list from occupied seats in seat order and opens the gift page with
     * default_pos set to that user's place in the list. Example: seats [A, empty, B] with userId B
     * give the list [A, B] and default_pos 1. An unknown user or 0 leaves default_pos at 0.
     * Nothing opens without a room.
     */
    public void openGiftSelector(Context context, long userId) {
        RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
        if (roomInfo != null) {
            List<SeatInfo> seatInfos = roomInfo.getSeats();

            RoomGiftsInfo giftsInfo = new RoomGiftsInfo();
            giftsInfo.setRoomId(roomInfo.getRoomId());
            List<GiftsUserBean> beans = new ArrayList<>();

            int index = 0;
            int seatUserIndex = 0;
            for (SeatInfo seatInfo : seatInfos) {
                if (seatInfo.getUser() != null && seatInfo.getUser().getUserId() != 0) {
                    GiftsUserBean bean = new GiftsUserBean();
                    bean.setSeatId(seatInfo.getSeatId());
                    bean.setUserId(seatInfo.getUser().getUserId());
                    bean.setImageUrl(seatInfo.getUser().getThumbnailAvatar());
                    bean.setText(seatInfo.getUser().getNickname());
                    beans.add(bean);
                    if (userId != 0 && bean.getUserId() == userId) {
                        seatUserIndex = index;
                    }
                    index++;
                }
            }
            giftsInfo.setUsers(beans);

            Postcard postcard = ARouter.getInstance().build("/message/room/gift");
            postcard.withInt("default_pos", seatUserIndex);
            postcard.withParcelable("room_gifts_info", giftsInfo);
            postcard.navigation(context);
        }
    }

    /**
     * Sends action 1 with set_user_id as the target user; returns whether a response object came
     * back.
     */
    public boolean applySet(long roomId, long userId, int seatId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/ApplySet");
        builder.params("room_id", roomId);
        builder.params("set_user_id", userId);
        builder.params("seat_id", seatId);
        builder.params("action", 1);

        AcceptApplySeatResponse response = builder.build(AcceptApplySeatResponse.class).execute();

        return response != null;
    }

    /**
     * Blocking entry under the instance lock. The same room is reused without a REST entry. A
     * different room is left first, then entered over REST. alreadyInRoomCode leads to fetching
     * the server's room and leaving it before one more entry, unless it is this same room. Every
     * successful path ends in joinExistingRoomSync.
     */
    public RoomInfo enterRoom(long roomId) {
        synchronized (this) {
            boolean enterRoom = false;
            RoomInfo roomInfo = null;
            if (currentRoom != null) {
                // Same room: the existing object is reused and only the channel join below runs
                // again.
                if (currentRoom.getRoomId() == roomId) {
                    if (currentRoom.getRoomId() == roomId) {
                        roomInfo = currentRoom;
                    }
                } else {
                    //离开当前房间
                    enterRoom = true;
                    leaveRoomSync(currentRoom);
                }
            } else {
                enterRoom = true;
            }

            if (enterRoom) {
                try {
                    RestClientBuilder builder = RestClient.builder();
                    builder.params("room_id", roomId);
                    builder.url("/xchat/voiceRoom/voiceRoomApi/EnterVoiceRoom");

                    RoomRes res = builder.build(RoomRes.class).execute();
                    roomInfo = parseRoomInfo(res);
                    LogUtil.d("alex_room", "加入房间成功：" + roomId);
                    // Set before enterRoomAsync because scheduleWebLink reads currentRoom.
                    currentRoom = roomInfo;
                    enterRoomAsync(roomInfo, true, false);
                } catch (RestException exception) {
                    if (exception.getCode() == alreadyInRoomCode) {
                        LogUtil.d("alex_room", "加入的时候发现在其它房间,先查询");
                        roomInfo = fetchCurrentRoom();
                        if (roomInfo != null) {
                            LogUtil.d("alex_room", "查询到当前房间：" + roomInfo.getRoomId());
                            // When the server's current room is this same room, roomInfo is that
                            // fetched room, and it is joined below without enterRoomAsync or
                            // welcome lines.
                            if (roomInfo.getRoomId() != roomId) {
                                leaveRoomSync(roomInfo);
                                RestClientBuilder builder = RestClient.builder();
                                builder.params("room_id", roomId);
                                builder.url("/xchat/voiceRoom/voiceRoomApi/EnterVoiceRoom");

                                RoomRes res = builder.build(RoomRes.class).execute();
                                roomInfo = parseRoomInfo(res);
                                currentRoom = roomInfo;
                                enterRoomAsync(roomInfo, true, false);
                            }
                        } else {
                            throw exception;
                        }

                    } else {
                        throw exception;
                    }
                }
            }
            // joinExistingRoomSync sets currentRoom and joined; musicOn false leaves the mic
            // untouched.
            joinExistingRoomSync(roomInfo, false);
            return roomInfo;
        }
    }

    /**
     * Merges a freshly fetched room into currentRoom in place, matching seats by id; seats missing
     * from the server copy keep their state. An empty server seat zeroes the local user id instead
     * of removing the object. A different user replaces the local one, while the same user keeps
     * the local object with its speaking and animation flags. The speaker list is not rebuilt
     * here.
     */
    public synchronized void updateRoomInfoFromServer(RoomInfo roomInfo) {
        if (roomInfo != null && currentRoom != null) {
            currentRoom.setAnnouncement(roomInfo.getAnnouncement());
            currentRoom.setTitle(roomInfo.getTitle());
            currentRoom.setOnlineNum(roomInfo.getOnlineNum());

            List<SeatInfo> seatInfoList = currentRoom.getSeats();
            if (seatInfoList != null) {
                for (SeatInfo seatInfo : seatInfoList) {
                    SeatInfo selfSeatInfo = findSeat(seatInfo.getSeatId(), roomInfo);
                    if (selfSeatInfo != null) {
                        seatInfo.setMicStatus(selfSeatInfo.getMicStatus());
                        seatInfo.setSeatStatus(selfSeatInfo.getSeatStatus());
                        seatInfo.setExtra(selfSeatInfo.getExtra());
                        UserBase userBase1 = seatInfo.getUser();
                        RoomUser user2 = selfSeatInfo.getUser();
                        if (user2 != null) {
                            if (user2.getUserId() == 0) {
                                if (userBase1 != null) {
                                    userBase1.setUserId(0);
                                }
                            } else {
                                if (userBase1 == null || userBase1.getUserId() != user2.getUserId()) {
                                    seatInfo.setUser(user2);
                                }
                            }
                        } else {
                            if (userBase1 != null) {
                                userBase1.setUserId(0);
                            }
                        }
                    }
                }
            }
            RoomInfoChangeEvent roomInfoChangeEvent = new RoomInfoChangeEvent();
            EventBus.getDefault().post(roomInfoChangeEvent);
        }
    }

    /**
     * Seats the current user on the seat id the server returns, then posts the seat update; false
     * when no response came back.
     */
    public boolean autoSit(long roomId, int Seat_Id) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/AutoSit");
        builder.params("room_id", roomId);
        builder.params("seat_id", Seat_Id);

        GotSeatBean bean = builder.build(GotSeatBean.class).execute();
        if (bean != null) {
            takeSeat(bean.getSeat_id());
            postSeatUpdateEvent();
            return true;
        }
        return false;
    }

    /**
     * Server first; on success the local seat is cleared through removeSeatUser, which mutes the
     * local mic if userId is the current user.
     */
    public boolean kickOutSeat(long roomId, int Seat_Id, long userId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/KickOutSeat");
        builder.params("room_id", roomId);
        builder.params("sitting_user_id", userId);
        builder.params("seat_id", Seat_Id);
        BaseResponse response = builder.build(BaseResponse.class).execute();

        if (response != null) {
            removeSeatUser(Seat_Id, userId);
            postSeatUpdateEvent();
            return true;
        }
        return false;
    }

    /**
     * Safe to call with no countdown running; the field ends as null either way.
     */
    public void cancelCountDown() {
        if (countDown != null) {
            countDown.unsubscribe();
        }
        countDown = null;
    }

    /**
     * Returns true, after starting closeRoom, for the dismissed or kicked code; any other code
     * returns false and is left to the caller.
     */
    public boolean handleRoomException(LocaleException e) {
        if (e.getCode() == dismissedCode || e.getCode() == kickedCode) {

            closeRoom();
            return true;
        }
        return false;
    }

    /**
     * Blocking; does nothing unless a room is set and joined.
     */
    public void leaveIfJoined() {
        if (currentRoom != null && joined) {
            leaveRoomSync(currentRoom);
        }
    }

    /**
     * The background task reads currentRoom when it runs, not when it is queued. Errors are
     * dropped by the empty onError, and the task is tagged with RoomManager.class.
     */
    public void leaveRoomAsync() {
        if (currentRoom != null) {
            RxTools2Kt.runAsyncWithTag(new IExec<Boolean>() {
                @Override
                public Boolean doInBackground() throws Exception {
                    leaveRoomSync(currentRoom);
                    return true;
                }

                @Override
                public void onSuccess(@NotNull Boolean aBoolean) {
                }

                @Override
                public void onError(@NotNull LocaleException localeException) {
                }
            }, RoomManager.class);
        }
    }

    /**
     * Room and joined are checked again on the new thread since they can change before it runs.
     * Local capture is turned on only when the user's own seat allows the mic; playback is always
     * turned on.
     */
    public void enableVoiceEngine() {
        if (currentRoom != null && joined) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (currentRoom != null) {
                        if (joined) {
                            if (needsMicOn()) {
                                VoiceEngineManager.getInstance().enableLocalAudio(true);
                            }
                            VoiceEngineManager.getInstance().enableAudio(true);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * The parameter shadows the field: the channel quit and REST calls use the passed room, while
     * isRoomOwner and the final reset use the field. The owner closes the room with CloseVoiceRoom
     * and others call LeaveVoiceRoom. If the quit fails, it throws before any REST call, and the
     * local state stays joined.
     */
    public boolean leaveRoomSync(RoomInfo currentRoom) {
        if (currentRoom != null) {
            VoiceEngineManager.getInstance().leaveChannel();
            RongyunStatus rongyunStatus = quitRongyunRoom(currentRoom.getRongyunId());
            if (!rongyunStatus.isSuccess()) {
                throwStatusError(rongyunStatus);
                // throwStatusError always throws
                throw null;
            }
            if (isRoomOwner()) {
                RestClientBuilder builder = RestClient.builder();
                builder.params("room_id", currentRoom.getRoomId());
                builder.url("/xchat/voiceRoom/voiceRoomApi/CloseVoiceRoom");
                LeaveVoiceroomResponse response = builder.build(LeaveVoiceroomResponse.class).execute();
            } else {
                RestClientBuilder builder = RestClient.builder();
                builder.params("room_id", currentRoom.getRoomId());
                builder.url("/xchat/voiceRoom/voiceRoomApi/LeaveVoiceRoom");
                LeaveVoiceroomResponse response = builder.build(LeaveVoiceroomResponse.class).execute();
            }
            setRoomAction(RoomActionEnum.LEAVE_ROOM);
            this.joined = false;
            resetRoomState(this.currentRoom);
            return true;
        }
        return false;
    }

    /**
     * Mirror of enableVoiceEngine: local capture is turned off only when the seat allowed it, and
     * playback is always turned off.
     */
    public void disableVoiceEngine() {
        if (currentRoom != null && joined) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (currentRoom != null) {
                        if (joined) {
                            if (needsMicOn()) {
                                VoiceEngineManager.getInstance().enableLocalAudio(false);
                            }
                            VoiceEngineManager.getInstance().enableAudio(false);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * On success only the current user's own seat is cleared locally; the speaker list is not
     * rebuilt here.
     */
    public boolean leaveSeat(long roomId, int seatId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/LeaveSeat");
        builder.params("room_id", roomId);
        builder.params("seat_id", seatId);

        BaseResponse response = builder.build(BaseResponse.class).execute();

        if (response != null) {
            removeSelfFromSeat(seatId);
            postSeatUpdateEvent();
            return true;
        }
        return false;
    }

    /**
     * Returns true even when no response came back; only an exception reports failure.
     */
    public boolean closeSeat(long roomId, int Seat_Id) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/voiceRoom/voiceRoomApi/CloseSeat");
        builder.params("room_id", roomId);
        builder.params("seat_id", Seat_Id);
        BaseResponse response = builder.build(BaseResponse.class).execute();

        if (response != null) {
            markSeatClosed(Seat_Id);
        }
        return true;
    }

    public void clearMessages() {
        // Only the buffer is cleared; the history in messages stays.
        pendingMessages.clear();
    }

    /**
     * Seats holding user id 0 are skipped before comparing with the logged-in user's id.
     */
    public boolean isSelfOnSeat() {
        if (currentRoom != null) {
            List<SeatInfo> seatInfos = currentRoom.getSeats();
            if (seatInfos != null) {
                long selfId = UserManager.getInstance().getUser().userId;
                for (SeatInfo seatInfo : seatInfos) {
                    if (seatInfo.getUser() != null && seatInfo.getUser().getUserId() != 0) {
                        if (seatInfo.getUser().getUserId() == selfId) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public synchronized void clearGiftInfo() {
        this.giftInfo = null;
    }

    /**
     * Clears the seat only when it holds the current user, and mutes the local mic. Unlike
     * removeSeatUser, the speaker list is not rebuilt. Every seat with this id must hold a user.
     */
    public void removeSelfFromSeat(int seatId) {
        if (currentRoom != null) {
            List<SeatInfo> seatInfoList = currentRoom.getSeats();
            UserInfo userInfo = UserManager.getInstance().getUser();
            for (SeatInfo seatInfo : seatInfoList) {
                if (seatInfo.getSeatId() == seatId && userInfo.userId == seatInfo.getUser().getUserId()) {
                    VoiceEngineManager.getInstance().setMicEnabled(false);
                    seatInfo.setUser(null);
                    break;
                }
            }
        }
    }

    public void clearPendingVipUsers() {
        pendingVipUsers.clear();
    }

    /**
     * Seats a fresh RoomUser for the logged-in user after clearUserSeat for that id. The local mic
     * is enabled and micStatus set to 1 without any check. The speaker list is not rebuilt;
     * callers post the seat-update event.
     */
    public void takeSeat(int seatId) {
        if (currentRoom != null) {
            RoomUser roomUser = buildSelfRoomUser();
            currentRoom.clearUserSeat(roomUser.getUserId());

            for (SeatInfo seatInfo : currentRoom.getSeats()) {
                if (seatInfo.getSeatId() == seatId) {

                    {
                        VoiceEngineManager.getInstance().setMicEnabled(true);
                        seatInfo.setMicStatus(1);
                        seatInfo.setUser(roomUser);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes the ROOM_GIFTS entry, so getCachedGifts returns null until cacheGifts stores a list
     * again.
     */
    public void clearGiftCache() {

        LogUtil.d("alex_room", "清空保存礼物列表");

        SPUtils.getInstance().remove("ROOM_GIFTS");
    }

    /**
     * Receives the latest roomAction from notifyActionListeners; register with addListener and
     * unregister with removeListener.
     */
    public interface IRoomActionListener {

        void onRoomAction(RoomActionEnum roomAction);
    }

    /**
     * Holds the single instance; loaded on the first getInstance call.
     */
    private static final class HOLDER {
        public static final RoomManager instance = new RoomManager();
    }

}
