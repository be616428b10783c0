package vchat.common.voice;

import android.os.Handler;
import android.os.Looper;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

import vchat.common.entity.RoomUser;
import vchat.common.entity.WebLink;
import vchat.common.entity.WheelGame;
import vchat.common.event.StartAdventureEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.StorageContext;
import vchat.common.voice.manager.GameManager;
import vchat.common.voice.manager.RoomManager;

/**
 * A voice room as the app keeps it: the server's room fields, the seats (changed in place as
 * notices arrive), list flags and the coin ranking. Listeners hear about coin and seat changes on
 * the main thread.
 */
public class RoomInfo {

    private static final String COIN_LIST_URL = "/xchat/voiceRoom/voiceRoomApi/GetRoomCoinList";
    private static final String START_ADVENTURE_URL = "/xchat/voiceRoom/voiceRoomApi/StartAdventure";

    private final long roomId;
    private final List<SeatInfo> seats;
    private String title;
    private String announcement;
    private int onlineNum;
    RoomUser owner;
    String rongyunId;
    String channelKey;
    String bgUrl;
    WebLink webLink;
    int applyMode;
    int category;
    int roomType;
    String tagIcon;
    boolean ad;
    boolean heart;
    Adventure adventure;
    RoomGameConfig gameConfig;
    WheelGame wheelGameInfo;

    private boolean primaryFlag;
    private boolean secondaryFlag;

    private long receiveWeekDiamond;
    private long receiveDayDiamond;

    /** The room-wide coin ranking from the last refreshStats. */
    private List<CoinListItem> coinItems = new ArrayList<>();
    /** Coins received per user id, from the same ranking. */
    private final Map<Long, Long> userCoins = new HashMap<>();
    private int topCoinSeatId = -1;

    private final List<RoomInfoListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    RoomInfo(long roomId, List<SeatInfo> seats) {
        this.roomId = roomId;
        this.seats = seats != null ? seats : new ArrayList<>();
    }

    public long getRoomId() {
        return roomId;
    }

    /** The live seat list, ordered by seat id. */
    public List<SeatInfo> getSeats() {
        return seats;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public int getOnlineNum() {
        return onlineNum;
    }

    public void setOnlineNum(int onlineNum) {
        this.onlineNum = onlineNum;
    }

    public RoomUser getOwner() {
        return owner;
    }

    /** Id of the room's IM chat room. */
    public String getRongyunId() {
        return rongyunId;
    }

    /** Token for joining the room's voice channel, which is named by the room id. */
    public String getChannelKey() {
        return channelKey;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public WebLink getWebLink() {
        return webLink;
    }

    /** 1 when a seat has to be applied for, 0 when users sit down at once. */
    public int getApplyMode() {
        return applyMode;
    }

    public int getCategory() {
        return category;
    }

    /** 0 a user's room, 1 an official room. */
    public int getRoomType() {
        return roomType;
    }

    /** Never null; empty when the room has no tag image. */
    public String getTagIcon() {
        return tagIcon != null ? tagIcon : "";
    }

    public boolean isAd() {
        return ad;
    }

    public boolean isHeart() {
        return heart;
    }

    public Adventure getAdventure() {
        return adventure;
    }

    public RoomGameConfig getGameConfig() {
        return gameConfig;
    }

    public WheelGame getWheelGameInfo() {
        return wheelGameInfo;
    }

    public boolean getPrimaryFlag() {
        return primaryFlag;
    }

    public void setPrimaryFlag(boolean primaryFlag) {
        this.primaryFlag = primaryFlag;
    }

    public boolean getSecondaryFlag() {
        return secondaryFlag;
    }

    public void setSecondaryFlag(boolean secondaryFlag) {
        this.secondaryFlag = secondaryFlag;
    }

    public synchronized void updateStats(long online, long receiveWeekDiamond, long receiveDayDiamond) {
        this.onlineNum = (int) online;
        this.receiveWeekDiamond = receiveWeekDiamond;
        this.receiveDayDiamond = receiveDayDiamond;
    }

    /** Empties every seat the user holds. */
    public synchronized void clearUserSeat(long userId) {
        for (SeatInfo seat : seats) {
            if (seat.getUser() != null && seat.getUser().getUserId() == userId) {
                seat.setUser(null);
            }
        }
    }

    public void addRoomInfoListener(RoomInfoListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRoomInfoListener(RoomInfoListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reloads the room from the server (blocking). For the current room the seats, title,
     * announcement and online count are taken over through RoomManager, and the game state is
     * replaced; listeners then hear onSeatsChanged. For the current room a new adventure round is
     * announced (StartAdventureEvent) and one that ended is stopped.
     */
    public void refresh() {
        RoomManager manager = RoomManager.getInstance();
        RoomInfo fresh = manager.fetchRoomInfo(roomId);
        if (fresh == null) {
            return;
        }
        if (manager.getRoomInfo() == this) {
            manager.updateRoomInfoFromServer(fresh);
        }
        Adventure old;
        synchronized (this) {
            old = adventure;
            adventure = fresh.adventure;
            gameConfig = fresh.gameConfig;
            wheelGameInfo = fresh.wheelGameInfo;
        }
        notifyListeners(RoomInfoListener::onSeatsChanged);
        if (manager.getRoomInfo() == this) {
            // A round that started or ended elsewhere is shown or closed on the room page.
            if (fresh.adventure != null && (old == null || old.getEndTime() != fresh.adventure.getEndTime())) {
                GameManager.getInstance().updateAdventure(fresh.adventure, this);
                EventBus.getDefault().post(new StartAdventureEvent(fresh.adventure, true));
            } else if (fresh.adventure == null && old != null) {
                GameManager.getInstance().stopGame();
            }
        }
    }

    /**
     * Reloads the room's coin ranking (blocking). Listeners hear onCoinListChanged, and
     * onCoinIndexChanged with the seat id when the top earner now sits on another seat.
     */
    public void refreshStats() {
        CoinList list = fetchCoinList(null);
        final int topSeat;
        final boolean topChanged;
        synchronized (this) {
            coinItems = list != null && list.getItems() != null ? new ArrayList<>(list.getItems()) : new ArrayList<>();
            userCoins.clear();
            for (CoinListItem item : coinItems) {
                if (item.getUser() != null) {
                    long coin = item.getCoin();
                    userCoins.put(item.getUser().getUserId(), coin);
                }
            }
            topSeat = findTopSeat();
            topChanged = topSeat != topCoinSeatId;
            topCoinSeatId = topSeat;
        }
        notifyListeners(RoomInfoListener::onCoinListChanged);
        if (topChanged && topSeat >= 0) {
            notifyListeners(listener -> listener.onCoinIndexChanged(topSeat));
        }
    }

    /** The room-wide ranking from the last refreshStats. */
    public synchronized List<CoinListItem> getCoinList() {
        return new ArrayList<>(coinItems);
    }

    /**
     * Loads the ranking from the server (blocking): of the whole room when targetUserId is null,
     * else of the users who gave coins to that user in this room.
     */
    public CoinList getCoinList(Long targetUserId) {
        return fetchCoinList(targetUserId);
    }

    /**
     * Starts a truth-or-dare round (blocking) with the config's current question for the chosen
     * users, given as (user, seat id). The starter pays the round; a lack of diamonds fails with
     * code 8024. The round becomes this room's adventure and is returned.
     */
    public Adventure startAdventure(StorageContext storage, AdventureConfig config, List<kotlin.Pair<UserBase, Integer>> users) {
        StringBuilder ids = new StringBuilder();
        for (kotlin.Pair<UserBase, Integer> pair : users) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(pair.getFirst().getUserId());
        }
        RestClientBuilder builder = RestClient.builder();
        builder.url(START_ADVENTURE_URL);
        builder.params("room_id", roomId);
        builder.params("user_ids", ids.toString());
        builder.params("question", config.getQuestion() != null ? config.getQuestion() : "");
        Adventure started = builder.build(Adventure.class).execute();
        synchronized (this) {
            adventure = started;
        }
        GameManager.getInstance().updateAdventure(started, this);
        return started;
    }

    /**
     * Leaves a round that is over: reloads the room (blocking), which drops the adventure when the
     * server no longer reports one, and returns the round still running, or null.
     */
    public Adventure leave(StorageContext storage) {
        refresh();
        synchronized (this) {
            if (adventure == null) {
                GameManager.getInstance().clearAdventure();
            }
            return adventure;
        }
    }

    /** Coins the user has received in this room, 0 when unknown. */
    public synchronized long getSeatCoin(long userId) {
        Long coin = userCoins.get(userId);
        return coin != null ? coin : 0L;
    }

    private CoinList fetchCoinList(Long targetUserId) {
        RestClientBuilder builder = RestClient.builder();
        builder.url(COIN_LIST_URL);
        builder.params("room_id", roomId);
        if (targetUserId != null) {
            builder.params("target_user_id", targetUserId);
        }
        return builder.build(CoinList.class).execute();
    }

    /** Seat id of the highest earner who sits on a seat, or -1. */
    private int findTopSeat() {
        long best = 0;
        int seatId = -1;
        for (SeatInfo seat : seats) {
            RoomUser user = seat.getUser();
            if (user != null && user.getUserId() != 0) {
                Long coin = userCoins.get(user.getUserId());
                if (coin != null && coin > best) {
                    best = coin;
                    seatId = seat.getSeatId();
                }
            }
        }
        return seatId;
    }

    private void notifyListeners(final ListenerCall call) {
        for (final RoomInfoListener listener : listeners) {
            mainHandler.post(() -> call.call(listener));
        }
    }

    private interface ListenerCall {
        void call(RoomInfoListener listener);
    }

    /**
     * Changes of the room's coin ranking and seats, delivered on the main thread.
     */
    public interface RoomInfoListener {
        void onCoinListChanged();

        void onCoinIndexChanged(int seatId);

        void onSeatsChanged();
    }
}
