/* Local back end (stand-in, see LocalServer): the night club and the live shows. */
package localserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.MessageContent;
import localserver.LocalServer.ApiError;
import localserver.LocalServer.Endpoint;
import localserver.LocalServer.Request;

import vchat.common.entity.GiftBean;
import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.room.ImLiveRoomActionBean;
import vchat.common.greendao.im.room.ImNightClubActionBean;
import vchat.common.greendao.im.room.ImNightClubCostBean;
import vchat.common.greendao.im.room.ImNightClubEnterBean;
import vchat.common.greendao.im.room.ImNightClubGiftBean;

/**
 * The night club and the live shows.
 * <p>
 * Night club: a night club host (night_club_host 1) opens a room; a user applies to any host or to
 * one host and waits in the server's queue. The server gives each waiting user the first free room
 * (a directed one only that host's) and tells them with NIGHT_CLUB_ACTION {room_id}; entering takes
 * the stage: the guest gets the free experience seconds (none when directed), then buys time in
 * steps of EXTEND_SECONDS for the price stage in diamonds (ContinueNightClub), which the host earns
 * as coins and the room hears as NIGHT_CLUB_COST. Gifts sent to the host from the room
 * (sendGift, from_type 2) are announced as NIGHT_CLUB_GIFT. A user who waited FAKE_AFTER_MS for
 * any host with no room free meets a host's recorded clip instead (NIGHT_CLUB_ENTER: the first
 * video of a host's photo wall). When the host closes the room the guest is told with
 * NIGHT_CLUB_ACTION for the room they are in. Every visit ends up in both sides' history.
 * <p>
 * Live shows: hosts (user_type 1) go live during the show hours (HomeApi.LIVE_START_HOUR for
 * LIVE_HOURS); the shows are kept in State.liveRooms; viewers pay the show's price each minute.
 * Closing a show tells its chat room with LIVE_ROOM_ACTION.
 */
public class ClubApi {

    /** Only night club hosts open rooms. */
    static final int ERR_NOT_HOST = 2601;
    /** The room is closed, or the caller is not in it. */
    static final int ERR_NO_ROOM = 2602;
    /** Someone else is on the room's stage. */
    static final int ERR_ROOM_BUSY = 2603;
    /** Not enough diamonds for more time or the next minute (the room offers a recharge). */
    static final int ERR_NO_DIAMOND = 6024;
    /** The host of the show is busy / has ended the show; the show hours have not begun. */
    static final int ERR_LIVE_BUSY = 2550;
    static final int ERR_LIVE_ENDED = 2551;
    static final int ERR_LIVE_CLOSED_HOURS = 2552;
    static final int ERR_NOT_LIVE_HOST = 2553;

    /** Seconds each paid extension of the guest's time adds. */
    static final long EXTEND_SECONDS = 60;
    /** A user waiting this long for any host, with no room free, meets a host's clip. */
    static final long FAKE_AFTER_MS = 8000;
    /** How long after an application the server offers a free room. */
    static final long OFFER_DELAY_MS = 300;
    /** How long a host's clip visit lasts, in seconds. */
    static final int CLIP_SECONDS = 20;
    /** Diamonds a minute of a live show costs a viewer. */
    static final int LIVE_MINUTE_PRICE = 30;
    static final int PAGE_SIZE = 20;
    /** Detail types of a room's earnings: a time extension, a gift. */
    static final int TYPE_TIME = 24;
    static final int TYPE_GIFT = 25;
    /** sendGift's from_type for gifts sent from a night club room. */
    static final int GIFT_FROM_CLUB = 2;
    static final String SENDER = "10000";

    static class Room {
        long roomId;
        long hostId;
        String ryId;
        String channel;
        /** The user on stage, and the user the room is offered to; 0 for none. */
        long guestId;
        long offeredTo;
        boolean directional;
        long guestStart;
        /** Milliseconds. */
        long guestEnd;
        long guestCoins;
        long coins;
        final List<Map<String, Object>> details = new CopyOnWriteArrayList<>();
    }

    static class Apply {
        long userId;
        long targetId;
        long since = System.currentTimeMillis();
        boolean offered;
    }

    /** A user watching a host's clip. */
    static class ClipVisit {
        long hostId;
        long since = System.currentTimeMillis();
    }

    static class Show {
        long roomId;
        long hostId;
        String ryId;
        String channel;
        int price;
    }

    private static final Map<LocalServer, ClubApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    private final LocalServer server;
    private final State state;
    private final AtomicLong nextRoomId = new AtomicLong(1);
    private final AtomicLong nextShowId = new AtomicLong(1);
    /** Open rooms by id, and every room's earnings by id (kept after closing). Guarded by this. */
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private final Map<Long, List<Map<String, Object>>> details = new ConcurrentHashMap<>();
    private final Map<Long, Apply> queue = new LinkedHashMap<>();
    private final Map<Long, ClipVisit> clips = new ConcurrentHashMap<>();
    /** User id to the visits of that user, oldest first. */
    private final Map<Long, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
    private final Map<Long, Show> shows = new ConcurrentHashMap<>();
    /** Runs the queue again once a waiting user may be given a clip; one thread for all servers. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "club-queue");
        t.setDaemon(true);
        return t;
    });

    ClubApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
        BY_SERVER.put(server, this);
    }

    void register() {
        String api = "/xchat/user/userApi/";
        server.on(api + "CreateNightClub", this::createRoom);
        server.on(api + "ApplyJoinNightClub", this::apply);
        server.on(api + "EnterNightClub", this::enter);
        server.on(api + "QuitNightClub", this::quit);
        server.on(api + "CloseNightClub", this::close);
        server.on(api + "ContinueNightClub", this::extend);
        server.on(api + "GetNightClubJoinUserInfo", this::joinUser);
        server.on(api + "GetNightClubHistory", this::history);
        server.on("/xchat.paycenter/payCenterApi/getNightClubDetailHistory", this::detailHistory);
        server.on(api + "GetLives", this::lives);
        server.on(api + "OpenLive", this::openLive);
        server.on(api + "EnterLive", this::enterLive);
        server.on(api + "LiveCharge", this::liveCharge);
        server.on(api + "CloseLive", this::closeLive);
        // Gifts from a room are sent through the pay center's sendGift; the room hears of them.
        String sendGift = "/xchat.paycenter/payCenterApi/sendGift";
        Endpoint send = server.endpoint(sendGift);
        if (send != null) {
            server.on(sendGift, r -> {
                Object answer = send.handle(r);
                onGiftSent(r);
                return answer;
            });
        }
    }

    // ---- night club ----

    private Object createRoom(Request r) throws ApiError {
        State.User me = r.user();
        if (me.night_club_host != 1) {
            throw new ApiError(ERR_NOT_HOST, "only night club hosts can open a room");
        }
        Room room;
        synchronized (this) {
            Room old = roomOf(me.user_id);
            if (old != null) {
                closeRoom(old);
            }
            room = new Room();
            room.roomId = nextRoomId.getAndIncrement();
            room.hostId = me.user_id;
            room.ryId = "night_club_" + room.roomId;
            room.channel = room.ryId;
            rooms.put(room.roomId, room);
            details.put(room.roomId, room.details);
        }
        match();
        return roomAnswer(room);
    }

    /** Queues the caller, for one host (target_id) or any. */
    private Object apply(Request r) throws ApiError {
        State.User me = r.user();
        long target = r.getLong("target_id", 0);
        if (target != 0 && state.users.get(target) == null) {
            throw new ApiError(LocalServer.ERR_NOT_FOUND, "no such user");
        }
        synchronized (this) {
            if (stageOf(me.user_id) != null) {
                throw new ApiError(ERR_ROOM_BUSY, "you are already in a room");
            }
            releaseOffer(me.user_id);
            Apply apply = new Apply();
            apply.userId = me.user_id;
            apply.targetId = target;
            queue.remove(me.user_id);
            queue.put(me.user_id, apply);
        }
        // the offer comes after the answer: the app counts itself as applying once it has the answer
        TIMER.schedule(this::match, OFFER_DELAY_MS, TimeUnit.MILLISECONDS);
        if (target == 0) {
            TIMER.schedule(this::match, FAKE_AFTER_MS + 100, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    /** Takes the stage of room_id, or starts watching the clip of fake_user_id. */
    private Object enter(Request r) throws ApiError {
        State.User me = r.user();
        long fakeHost = r.getLong("fake_user_id", 0);
        if (fakeHost != 0) {
            State.User host = state.users.get(fakeHost);
            if (host == null) {
                throw new ApiError(LocalServer.ERR_NOT_FOUND, "no such user");
            }
            synchronized (this) {
                queue.remove(me.user_id);
            }
            ClipVisit visit = new ClipVisit();
            visit.hostId = fakeHost;
            clips.put(me.user_id, visit);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("room_id", 0);
            answer.put("creator", userJson(host));
            return answer;
        }
        Room room;
        synchronized (this) {
            room = rooms.get(r.getLong("room_id", -1));
            if (room == null) {
                throw new ApiError(ERR_NO_ROOM, "the room is closed");
            }
            boolean mine = room.guestId == me.user_id || room.offeredTo == me.user_id;
            if (!mine && (room.guestId != 0 || room.offeredTo != 0)) {
                throw new ApiError(ERR_ROOM_BUSY, "someone else is on stage");
            }
            Apply apply = queue.remove(me.user_id);
            if (room.guestId != me.user_id) {
                long now = System.currentTimeMillis();
                room.guestId = me.user_id;
                room.directional = r.getInt("is_directional", 0) == 1 || (apply != null && apply.targetId != 0);
                room.guestStart = now;
                room.guestCoins = 0;
                room.guestEnd = now + (room.directional ? 0 : clubSetting("experience_duration", HomeApi.CLUB_EXPERIENCE_SECONDS)) * 1000;
            }
            room.offeredTo = 0;
        }
        return roomAnswer(room);
    }

    /**
     * Leaves: a clip visit (fake_user_id, with its duration), the stage, or the queue (all of the
     * caller's applications, or the one for target_id).
     */
    private Object quit(Request r) throws ApiError {
        State.User me = r.user();
        if (r.params.containsKey("fake_user_id")) {
            ClipVisit visit = clips.remove(me.user_id);
            long hostId = r.getLong("fake_user_id", visit != null ? visit.hostId : 0);
            long duration = r.getLong("duration",
                    visit != null ? (System.currentTimeMillis() - visit.since) / 1000 : 0);
            State.User host = state.users.get(hostId);
            if (host != null) {
                record(me.user_id, host, duration, 0);
            }
            return null;
        }
        synchronized (this) {
            long target = r.getLong("target_id", 0);
            Apply apply = queue.get(me.user_id);
            if (apply != null && (target == 0 || apply.targetId == target)) {
                queue.remove(me.user_id);
            }
            releaseOffer(me.user_id);
            Room room = stageOf(me.user_id);
            if (room != null) {
                endVisit(room);
            }
        }
        match();
        return null;
    }

    private Object close(Request r) throws ApiError {
        State.User me = r.user();
        synchronized (this) {
            Room room = rooms.get(r.getLong("room_id", -1));
            if (room == null || room.hostId != me.user_id) {
                throw new ApiError(ERR_NO_ROOM, "not your room");
            }
            closeRoom(room);
        }
        match();
        return null;
    }

    /** The guest buys EXTEND_SECONDS more; source 1 when the time ran out, 2 when asked for. */
    private Object extend(Request r) throws ApiError {
        State.User me = r.user();
        long price = clubSetting("price_stage", HomeApi.CLUB_PRICE_STAGE);
        Room room;
        long end;
        synchronized (this) {
            room = rooms.get(r.getLong("room_id", -1));
            if (room == null || room.guestId != me.user_id) {
                throw new ApiError(ERR_NO_ROOM, "you are not on this room's stage");
            }
            PayApi.Wallet w = PayApi.of(server).wallet(me.user_id);
            synchronized (w) {
                if (w.balance < price) {
                    throw new ApiError(ERR_NO_DIAMOND, "Not enough diamonds, please recharge");
                }
                w.balance -= price;
            }
            long now = System.currentTimeMillis();
            room.guestEnd = Math.max(room.guestEnd, now) + EXTEND_SECONDS * 1000;
            room.coins += price;
            room.guestCoins += price;
            room.details.add(detail(TYPE_TIME, price, 0, me));
            end = room.guestEnd;
        }
        ImNightClubCostBean cost = new ImNightClubCostBean();
        cost.setRoom_id(room.roomId);
        cost.setX_coin((int) price);
        cost.setFrom_user_id(me.user_id);
        push(room.ryId, ConversationType.CHATROOM, cost);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("time", end / 1000);
        return answer;
    }

    /** For the host: the guest on stage, with the end of the guest's time (join_time, seconds). */
    private Object joinUser(Request r) throws ApiError {
        State.User me = r.user();
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (this) {
            Room room = rooms.get(r.getLong("room_id", -1));
            if (room == null || room.hostId != me.user_id) {
                throw new ApiError(ERR_NO_ROOM, "not your room");
            }
            State.User guest = state.users.get(room.guestId);
            if (guest != null) {
                answer.put("user", userJson(guest));
                answer.put("join_time", room.guestEnd / 1000);
            }
        }
        return answer;
    }

    /** The caller's visits, newest first. */
    private Object history(Request r) throws ApiError {
        State.User me = r.user();
        List<Map<String, Object>> list = new ArrayList<>(history.getOrDefault(me.user_id, Collections.emptyList()));
        Collections.reverse(list);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    /** A room's earnings, newest first, with their total. */
    private Object detailHistory(Request r) throws ApiError {
        r.user();
        List<Map<String, Object>> items = details.get(r.getLong("room_id", -1));
        if (items == null) {
            throw new ApiError(ERR_NO_ROOM, "no such room");
        }
        List<Map<String, Object>> list = new ArrayList<>(items);
        Collections.reverse(list);
        long total = 0;
        for (Map<String, Object> item : list) {
            total += ((Number) item.get("x_coin")).longValue();
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        answer.put("total_x_coin", total);
        return answer;
    }

    /** A gift from the guest on a room's stage to its host: the host earns it, the room hears it. */
    private void onGiftSent(Request r) throws ApiError {
        if (r.getInt("from_type", 0) != GIFT_FROM_CLUB) {
            return;
        }
        State.User me = r.user();
        Room room;
        synchronized (this) {
            room = rooms.get(r.getLong("room_id", -1));
        }
        if (room == null || room.hostId != r.getLong("to_user_id", -1)) {
            return;
        }
        Map<String, Object> gift = findGift(r, r.getInt("gift_id", -1));
        if (gift == null) {
            return;
        }
        long value = ((Number) gift.get("gift_price")).longValue() * Math.max(1, r.getInt("num", 1));
        synchronized (this) {
            room.coins += value;
            if (room.guestId == me.user_id) {
                room.guestCoins += value;
            }
            room.details.add(detail(TYPE_GIFT, value, ((Number) gift.get("id")).intValue(), me));
        }
        ImNightClubGiftBean bean = new ImNightClubGiftBean();
        bean.setRoom_id(room.roomId);
        bean.setGift_info(server.gson.fromJson(server.gson.toJson(gift), GiftBean.class));
        bean.setFrom_user(roomUser(me));
        bean.setTo_user(roomUser(state.users.get(room.hostId)));
        push(room.ryId, ConversationType.CHATROOM, bean);
    }

    /** The gift as the catalogue (GetGiftTools) describes it, or null. */
    private Map<String, Object> findGift(Request r, int giftId) throws ApiError {
        Endpoint tools = server.endpoint("/xchat/common/commonApi/GetGiftTools");
        if (tools == null) {
            return null;
        }
        Object answer = server.gson.fromJson(server.gson.toJson(tools.handle(r)), Map.class);
        Object list = ((Map<?, ?>) answer).get("list");
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                Map<String, Object> g = (Map<String, Object>) o;
                if (((Number) g.get("id")).intValue() == giftId) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Gives waiting users a room: in queue order, a directed user only their host's free room, any
     * other user the first free room; after FAKE_AFTER_MS a user waiting for any host with none
     * free gets a host's clip. Runs after each change, and FAKE_AFTER_MS after an application.
     */
    private void match() {
        List<MessageContent> toSend = new ArrayList<>();
        List<String> toUsers = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Apply apply : queue.values()) {
                if (apply.offered) {
                    continue;
                }
                Room room = null;
                for (Room candidate : rooms.values()) {
                    boolean free = candidate.guestId == 0 && candidate.offeredTo == 0
                            && candidate.hostId != apply.userId;
                    if (free && (apply.targetId == 0 || candidate.hostId == apply.targetId)) {
                        room = candidate;
                        break;
                    }
                }
                State.User user = state.users.get(apply.userId);
                if (user == null) {
                    continue;
                }
                if (room != null) {
                    room.offeredTo = apply.userId;
                    apply.offered = true;
                    ImNightClubActionBean action = new ImNightClubActionBean();
                    action.setRoom_id(room.roomId);
                    toSend.add(action);
                    toUsers.add(user.ry_id);
                } else if (apply.targetId == 0 && now - apply.since >= FAKE_AFTER_MS) {
                    Map<String, Object> clip = hostClip(apply.userId);
                    if (clip != null) {
                        apply.offered = true;
                        ImNightClubEnterBean enter = new ImNightClubEnterBean();
                        enter.setVideo_url((String) clip.get("file"));
                        enter.setVideo_duration(CLIP_SECONDS);
                        enter.setUser(roomUser((State.User) clip.get("host")));
                        toSend.add(enter);
                        toUsers.add(user.ry_id);
                    }
                }
            }
        }
        for (int i = 0; i < toSend.size(); i++) {
            push(toUsers.get(i), ConversationType.SYSTEM, toSend.get(i));
        }
    }

    /** The first video on a night club host's photo wall (not the user's own), with the host. */
    private Map<String, Object> hostClip(long userId) {
        List<State.User> hosts = new ArrayList<>(state.users.values());
        hosts.sort((a, b) -> Long.compare(a.user_id, b.user_id));
        for (State.User host : hosts) {
            if (host.user_id == userId || (host.night_club_host != 1 && host.user_type != 1)) {
                continue;
            }
            for (Map<String, Object> media : host.background) {
                Object type = media.get("type");
                Object file = media.get("file");
                if (type instanceof Number && ((Number) type).intValue() == 1 && file != null) {
                    Map<String, Object> clip = new LinkedHashMap<>();
                    clip.put("file", String.valueOf(file));
                    clip.put("host", host);
                    return clip;
                }
            }
        }
        return null;
    }

    /** Ends the guest's visit: both sides' history, and the stage is free. Call with this held. */
    private void endVisit(Room room) {
        State.User host = state.users.get(room.hostId);
        State.User guest = state.users.get(room.guestId);
        long duration = (System.currentTimeMillis() - room.guestStart) / 1000;
        if (host != null && guest != null) {
            record(guest.user_id, host, duration, room.guestCoins);
            record(host.user_id, guest, duration, room.guestCoins);
        }
        room.guestId = 0;
        room.guestCoins = 0;
    }

    /** Closes the room; its guest is told. Call with this held. */
    private void closeRoom(Room room) {
        long guestId = room.guestId;
        if (guestId != 0) {
            endVisit(room);
            State.User guest = state.users.get(guestId);
            if (guest != null) {
                ImNightClubActionBean action = new ImNightClubActionBean();
                action.setRoom_id(room.roomId);
                push(guest.ry_id, ConversationType.SYSTEM, action);
            }
        }
        if (room.offeredTo != 0) {
            Apply apply = queue.get(room.offeredTo);
            if (apply != null) {
                apply.offered = false;
            }
        }
        rooms.remove(room.roomId);
    }

    /** Withdraws a room offered to the user who no longer waits for it. Call with this held. */
    private void releaseOffer(long userId) {
        for (Room room : rooms.values()) {
            if (room.offeredTo == userId) {
                room.offeredTo = 0;
            }
        }
    }

    private Room roomOf(long hostId) {
        for (Room room : rooms.values()) {
            if (room.hostId == hostId) {
                return room;
            }
        }
        return null;
    }

    private Room stageOf(long userId) {
        for (Room room : rooms.values()) {
            if (room.guestId == userId) {
                return room;
            }
        }
        return null;
    }

    private Map<String, Object> roomAnswer(Room room) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("room_id", room.roomId);
        answer.put("ry_id", room.ryId);
        answer.put("agora_channel", room.channel);
        // The token is a fixed text made from the channel name. Agora expects a token built from
        // the app ID and app certificate for the channel, so a project that checks tokens would
        // refuse this one.
        answer.put("agora_token", "club:" + room.channel);
        answer.put("creator", userJson(state.users.get(room.hostId)));
        return answer;
    }

    private void record(long userId, State.User other, long duration, long coins) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("other_user_info", userJson(other));
        entry.put("duration", duration);
        entry.put("x_coin", coins);
        entry.put("create_time", System.currentTimeMillis() / 1000);
        history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(entry);
    }

    private Map<String, Object> detail(int type, long coins, int giftId, State.User from) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("x_coin", coins);
        item.put("gift_id", giftId);
        item.put("from_user", userJson(from));
        item.put("create_time", System.currentTimeMillis() / 1000);
        return item;
    }

    /** A night club setting: the config's "night_club" entry, else the default. */
    private long clubSetting(String key, long fallback) {
        Object club = state.config.get("night_club");
        if (club instanceof Map) {
            Object value = ((Map<?, ?>) club).get(key);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        }
        return fallback;
    }

    // ---- live shows ----

    /** The shows with a room id above last_id, oldest first, a page at a time. */
    private Object lives(Request r) throws ApiError {
        State.User me = r.user();
        long lastId = r.getLong("last_id", 0);
        List<Show> all = new ArrayList<>(shows.values());
        all.sort((a, b) -> Long.compare(a.roomId, b.roomId));
        List<Map<String, Object>> list = new ArrayList<>();
        long last = lastId;
        for (Show show : all) {
            if (show.roomId <= lastId || show.hostId == me.user_id || list.size() >= PAGE_SIZE) {
                continue;
            }
            Map<String, Object> info = new LinkedHashMap<>(state.liveRooms.getOrDefault(show.hostId, Collections.emptyMap()));
            info.put("creator", userJson(state.users.get(show.hostId)));
            info.put("is_busy", 0);
            list.add(info);
            last = show.roomId;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        answer.put("last_id", last);
        return answer;
    }

    /** Starts the caller's show (hosts only, during the show hours); an open show is returned. */
    private Object openLive(Request r) throws ApiError {
        State.User me = r.user();
        if (me.user_type != 1) {
            throw new ApiError(ERR_NOT_LIVE_HOST, "only hosts can go live");
        }
        if (!showHours()) {
            throw new ApiError(ERR_LIVE_CLOSED_HOURS, "the live shows have not begun");
        }
        return showAnswer(startShow(me));
    }

    /** Puts the host on air at any hour, as a host who went live in the show hours (set-up). */
    public static void goLive(LocalServer server, State.User host) {
        BY_SERVER.get(server).startShow(host);
    }

    /** The host's show, started now if none is open. */
    private synchronized Show startShow(State.User me) {
        Show show = showOf(me.user_id);
        if (show == null) {
            show = new Show();
            show.roomId = nextShowId.getAndIncrement();
            show.hostId = me.user_id;
            show.ryId = "live_" + show.roomId;
            show.channel = show.ryId;
            show.price = LIVE_MINUTE_PRICE;
            Map<String, Object> room = new LinkedHashMap<>();
            room.put("room_id", show.roomId);
            room.put("price", show.price);
            room.put("video_stream_url", "agora://" + show.channel);
            shows.put(show.roomId, show);
            state.liveRooms.put(me.user_id, room);
        }
        return show;
    }

    /** Enters a show as a viewer; the first minute must be affordable. */
    private Object enterLive(Request r) throws ApiError {
        State.User me = r.user();
        Show show = shows.get(r.getLong("room_id", -1));
        if (show == null) {
            throw new ApiError(ERR_LIVE_ENDED, "the host has ended the show");
        }
        if (show.hostId != me.user_id) {
            PayApi.Wallet w = PayApi.of(server).wallet(me.user_id);
            synchronized (w) {
                if (w.balance < show.price) {
                    throw new ApiError(ERR_NO_DIAMOND, "Not enough diamonds, please recharge");
                }
            }
        }
        return showAnswer(show);
    }

    /** A viewer pays the next minute of the show. */
    private Object liveCharge(Request r) throws ApiError {
        State.User me = r.user();
        Show show = shows.get(r.getLong("room_id", -1));
        if (show == null) {
            throw new ApiError(ERR_LIVE_ENDED, "the host has ended the show");
        }
        PayApi.Wallet w = PayApi.of(server).wallet(me.user_id);
        long balance;
        synchronized (w) {
            if (w.balance < show.price) {
                throw new ApiError(ERR_NO_DIAMOND, "Not enough diamonds, please recharge");
            }
            w.balance -= show.price;
            balance = w.balance;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("balance", balance);
        return answer;
    }

    /** The host ends the show; its viewers are told. */
    private Object closeLive(Request r) throws ApiError {
        State.User me = r.user();
        Show show = shows.get(r.getLong("room_id", -1));
        if (show == null || show.hostId != me.user_id) {
            throw new ApiError(ERR_LIVE_ENDED, "not your show");
        }
        shows.remove(show.roomId);
        state.liveRooms.remove(me.user_id);
        ImLiveRoomActionBean action = new ImLiveRoomActionBean();
        action.setRoom_id(show.roomId);
        push(show.ryId, ConversationType.CHATROOM, action);
        return null;
    }

    private Show showOf(long hostId) {
        for (Show show : shows.values()) {
            if (show.hostId == hostId) {
                return show;
            }
        }
        return null;
    }

    private Map<String, Object> showAnswer(Show show) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("room_id", show.roomId);
        answer.put("ry_id", show.ryId);
        answer.put("agora_channel", show.channel);
        // The token is made here the same way as for the night club rooms, from the channel name
        // alone, not from Agora's app certificate.
        answer.put("agora_token", "live:" + show.channel);
        answer.put("creator_id", show.hostId);
        answer.put("price", show.price);
        return answer;
    }

    /** Whether now is within today's show hours (see HomeApi.liveConfig). */
    private static boolean showHours() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, HomeApi.LIVE_START_HOUR);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        return now >= start.getTimeInMillis() && now < start.getTimeInMillis() + HomeApi.LIVE_HOURS * 3_600_000L;
    }

    // ---- users and pushes ----

    private Map<String, Object> userJson(State.User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (u == null) {
            return m;
        }
        PayApi.Wallet w = PayApi.of(server).wallet(u.user_id);
        m.put("user_id", u.user_id);
        m.put("ry_id", u.ry_id);
        m.put("nick_id", u.nick_id);
        m.put("nickname", u.nickname);
        m.put("avatar", u.avatar);
        m.put("thumbnail_avatar", u.avatar);
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        m.put("nation", u.nation);
        m.put("user_type", u.user_type);
        m.put("is_vip", w.vipUntil > System.currentTimeMillis() / 1000 ? 1 : 0);
        return m;
    }

    private RoomUser roomUser(State.User u) {
        return server.gson.fromJson(server.gson.toJson(userJson(u)), RoomUser.class);
    }

    private static void push(String to, ConversationType type, MessageContent content) {
        RongIMClient.deliverFromServer(SENDER, to, type, content);
    }
}
