/* Local back end (stand-in, see LocalServer): voice rooms and their games. */
package localserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.MessageContent;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.room.ImRoomNtfBean;
import vchat.common.greendao.im.room.ImRoomOperationBean;
import vchat.common.greendao.im.room.ImWheelGameActionBean;
import vchat.common.greendao.im.room.ImWheelGameAskBean;
import vchat.common.greendao.im.room.ImWheelGameStartBean;

/**
 * Voice rooms: the room list and its open hours, rooms with their seats (taken, closed, mic on or
 * off), the users in each room, seat requests and invitations, the notice, the coins received in a
 * room, and the room games (truth-or-dare rounds and the heart-draw game). What happens in a room
 * is told to its chat room as the IM server would (ROOM_NTF notices, wheel game messages); what
 * concerns one user (a seat request for the owner, an invitation, being taken off a seat) goes to
 * that user as a system message. The owner alone manages seats, the notice and closing the room.
 */
public class RoomApi {

    static final int ERR_ROOM_TIME = 3012;
    static final int ERR_IN_OTHER_ROOM = 3014;
    static final int ERR_NOT_IN_ROOM = 3015;
    static final int ERR_ROOM_CLOSED = 3017;
    static final int ERR_SEAT_TAKEN = 3020;
    static final int ERR_NOT_OWNER = 3021;
    static final int ERR_SEAT_CLOSED = 3022;
    static final int ERR_NO_SEAT = 3023;
    static final int ERR_ADVENTURE_DIAMONDS = 8024;
    static final int ERR_NO_DIAMOND = 6000;
    static final int ERR_GAME = 3030;

    static final int SEATS = 8;
    static final int PAGE = 20;
    private static final String SENDER = "voice_room_server";
    private static final String API = "/xchat/voiceRoom/voiceRoomApi/";

    /** Room notices (ROOM_NTF action_type). */
    static final int NTF_SIT = 1, NTF_DOWN = 2, NTF_CLOSE_SEAT = 3, NTF_OPEN_SEAT = 4, NTF_CLOSE_MIC = 5,
            NTF_OPEN_MIC = 6, NTF_ANNOUNCEMENT = 7, NTF_JOINED = 8, NTF_LEFT = 9, NTF_HOST_LEFT = 12, NTF_ROOM_CLOSED = 13, NTF_GAME = 14;
    /** Operations for one user (ROOM_OPERATION operation_type). */
    static final int OP_APPLY = 1, OP_GOT_SEAT = 2, OP_INVITE = 4, OP_ACCEPT = 5, OP_REJECT = 6, OP_KICK_SEAT = 7;

    private static final Map<LocalServer, RoomApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    static class Seat {
        final int seatId;
        int micStatus = 1;
        int seatStatus = 1;
        long userId;

        Seat(int seatId) {
            this.seatId = seatId;
        }
    }

    static class Adventure {
        long starterId;
        String question;
        int countdown;
        long endTime;
    }

    static class WheelGame {
        long gameId;
        int status = 1;
        long createId;
        long startTime;
        final List<Long> members = new ArrayList<>();
        final List<Long> kicks = new ArrayList<>();
        long winUserId;
        long endTime;
    }

    static class Room {
        long roomId;
        String title;
        String announcement = "";
        long ownerId;
        String ryId;
        String channelKey;
        int category;
        int applyMic;
        int roomType;
        boolean closed;
        final List<Seat> seats = new ArrayList<>();
        /** User id to the order they entered in (the paging score). */
        final Map<Long, Long> users = new LinkedHashMap<>();
        final Map<Long, Integer> applies = new LinkedHashMap<>();
        final Map<Long, Integer> invites = new HashMap<>();
        Adventure adventure;
        WheelGame wheel;
        /** Receiver to giver to coins. */
        final Map<Long, Map<Long, Long>> coins = new HashMap<>();
    }

    /** A payment of one user to another (gifts), for the spender list. */
    static class Payment {
        long fromId;
        long toId;
        long diamonds;
        long time;
    }

    private final LocalServer server;
    private final State state;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final AtomicLong nextRoomId = new AtomicLong(1001);
    private final AtomicLong nextGameId = new AtomicLong(1);
    private final AtomicLong scores = new AtomicLong(1);
    final Map<Long, Room> rooms = new LinkedHashMap<>();
    /** Which room each user is in. */
    private final Map<Long, Long> current = new HashMap<>();
    final List<Payment> payments = new ArrayList<>();

    /** Open hours of the rooms as seconds of the day (UTC); tests may change them. */
    public int roomStartTime = 0;
    public int roomEndTime = 24 * 3600 - 1;

    /** Truth-or-dare settings. */
    int adventurePrice = 10;
    int adventureCountdown = 3;
    int adventureAnswerSeconds = 60;
    final List<String> questions = new ArrayList<>(List.of(
            "What is the most embarrassing song on your phone?",
            "Sing the chorus of your favourite song.",
            "Who in this room would you call at 3 a.m.?",
            "Tell us about your worst date.",
            "Do your best impression of someone in this room."));

    /** Heart-draw settings. */
    int wheelMaxMembers = 8;
    int wheelStake = 20;
    long wheelGuessMs = 3000;
    int wheelPickSeconds = 2;
    int wheelReadySeconds = 1;
    long wheelResultMs = 5000;

    RoomApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
        BY_SERVER.put(server, this);
        seedRoom("Luna", "Late night chat", 1, 1);
        seedRoom("Kai", "Music lovers", 2, 0);
    }

    public static RoomApi of(LocalServer server) {
        return BY_SERVER.get(server);
    }

    /** A room that is there from the start, held by a host of its own. */
    private void seedRoom(String hostName, String title, int category, int roomType) {
        State.User host = state.newUser();
        host.nickname = hostName;
        Room room = newRoom(host.user_id, title, category, 0);
        room.roomType = roomType;
        room.announcement = "Welcome to " + title + "!";
    }

    void register() {
        server.onRaw(API + "GetConfig", this::serveConfig);
        server.on(API + "GetVoiceRooms", r -> call(() -> voiceRooms(r)));
        server.on(API + "CreateVoiceRoom", r -> call(() -> createRoom(r)));
        server.on(API + "EnterVoiceRoom", r -> call(() -> enterRoom(r)));
        server.on(API + "GetRoomInfo", r -> call(() -> roomData(room(r), r.user().user_id)));
        server.on(API + "GetCurrentRoom", r -> call(() -> currentRoom(r)));
        server.on(API + "ApplySit", r -> call(() -> applySit(r)));
        server.on(API + "AutoSit", r -> call(() -> autoSit(r)));
        server.on(API + "AgreeSit", r -> call(() -> agreeSit(r)));
        server.on(API + "RefuseSit", r -> call(() -> refuseSit(r)));
        server.on(API + "ApplySet", r -> call(() -> applySet(r)));
        server.on(API + "InviteSit", r -> call(() -> inviteSit(r)));
        server.on(API + "GetInviteSitUsers", r -> call(() -> inviteSitUsers(r)));
        server.on(API + "KickOutSeat", r -> call(() -> kickOutSeat(r)));
        server.on(API + "LeaveSeat", r -> call(() -> leaveSeat(r)));
        server.on(API + "OpenSeat", r -> call(() -> seatStatus(r, 1)));
        server.on(API + "CloseSeat", r -> call(() -> seatStatus(r, 0)));
        server.on(API + "OpenMicrophone", r -> call(() -> micStatus(r, 1)));
        server.on(API + "CloseMicrophone", r -> call(() -> micStatus(r, 0)));
        server.on(API + "UpdateAnnouncement", r -> call(() -> updateAnnouncement(r)));
        server.on(API + "GetRoomUsers", r -> call(() -> roomUsers(r)));
        server.on(API + "GetVoiceBannerList", r -> call(this::banners));
        server.on(API + "LeaveVoiceRoom", r -> call(() -> leaveRoom(r)));
        server.on(API + "CloseVoiceRoom", r -> call(() -> closeRoom(r)));
        server.on(API + "GetRoomCoinList", r -> call(() -> coinList(r)));
        server.on("/xchat/user/userApi/getPayUserList", r -> call(() -> payUserList(r)));
        server.on(API + "StartAdventure", r -> call(() -> startAdventure(r)));
        server.on(API + "GetWheelGameConfig", r -> call(this::wheelConfig));
        server.on(API + "CreateWheelGame", r -> call(() -> createWheelGame(r)));
        server.on(API + "ApplyWheelGame", r -> call(() -> applyWheelGame(r)));
        server.on(API + "AgreeWheelGame", r -> call(() -> agreeWheelGame(r)));
        server.on(API + "RefuseWheelGame", r -> call(() -> refuseWheelGame(r)));
        server.on(API + "JoinWheelGame", r -> call(() -> joinWheelGame(r)));
        server.on(API + "StartWheelGame", r -> call(() -> startWheelGame(r)));
        server.on(API + "EndWheelGame", r -> call(() -> endWheelGame(r)));
    }

    private interface Body {
        Object run() throws ApiError;
    }

    /** Every endpoint runs under this object's lock, so a room changes one request at a time. */
    private synchronized Object call(Body body) throws ApiError {
        return body.run();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- open hours -------------------------------------------------------------------------

    /** GetConfig answers with the server time beside data, so it is written here in full. */
    private void serveConfig(HttpExchange exchange) throws java.io.IOException {
        exchange.getRequestBody().readAllBytes();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("room_start_time", roomStartTime);
        data.put("room_end_time", roomEndTime);
        data.put("room_notify_time", roomStartTime);
        data.put("cartoon_file_url", "");
        data.put("recommend_entrance", "");
        data.put("distance_room_notice", 600);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("message", "");
        answer.put("data", data);
        answer.put("time", now());
        byte[] body = gson.toJson(answer).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean isOpenNow() {
        long sec = now() % (24 * 3600);
        if (roomEndTime >= roomStartTime) {
            return roomStartTime <= sec && sec <= roomEndTime;
        }
        return sec > roomStartTime || sec < roomEndTime;
    }

    // ---- rooms ------------------------------------------------------------------------------

    private Room newRoom(long ownerId, String title, int category, int applyMic) {
        Room room = new Room();
        room.roomId = nextRoomId.getAndIncrement();
        room.title = title;
        room.ownerId = ownerId;
        room.ryId = "voiceroom_" + room.roomId;
        room.channelKey = UUID.randomUUID().toString();
        room.category = category;
        room.applyMic = applyMic;
        for (int i = 1; i <= SEATS; i++) {
            room.seats.add(new Seat(i));
        }
        room.seats.get(0).userId = ownerId;
        room.users.put(ownerId, scores.getAndIncrement());
        current.put(ownerId, room.roomId);
        rooms.put(room.roomId, room);
        return room;
    }

    private Room room(Request r) throws ApiError {
        Room room = rooms.get(r.getLong("room_id", 0));
        if (room == null || room.closed) {
            throw new ApiError(ERR_ROOM_CLOSED, "this room has been closed");
        }
        return room;
    }

    /** The room, with the caller in it. */
    private Room roomWithMe(Request r, long me) throws ApiError {
        Room room = room(r);
        if (!room.users.containsKey(me)) {
            throw new ApiError(ERR_NOT_IN_ROOM, "you are not in this room");
        }
        return room;
    }

    private void requireOwner(Room room, long me) throws ApiError {
        if (room.ownerId != me) {
            throw new ApiError(ERR_NOT_OWNER, "only the room owner can do this");
        }
    }

    private Object voiceRooms(Request r) throws ApiError {
        r.user();
        if (!isOpenNow()) {
            throw new ApiError(ERR_ROOM_TIME, "the voice rooms are closed now");
        }
        long lastId = r.getLong("last_id", 0);
        List<Room> open = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (!room.closed && (lastId <= 0 || room.roomId < lastId)) {
                open.add(room);
            }
        }
        open.sort(Comparator.comparingLong((Room x) -> x.roomId).reversed());
        List<Object> page = new ArrayList<>();
        long last = 0;
        for (Room room : open.subList(0, Math.min(PAGE, open.size()))) {
            page.add(roomJson(room, false, 0));
            last = room.roomId;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("last_id", last);
        answer.put("has_next", open.size() > PAGE ? 1 : 0);
        answer.put("voice_rooms", page);
        return answer;
    }

    private Object createRoom(Request r) throws ApiError {
        long me = r.user().user_id;
        if (current.containsKey(me)) {
            throw new ApiError(ERR_IN_OTHER_ROOM, "you are still in another room");
        }
        String name = r.require("name");
        Room room = newRoom(me, name.length() > 20 ? name.substring(0, 20) : name, r.getInt("category", 1),
                r.getInt("need_apply_microphone", 0));
        return roomData(room, me);
    }

    private Object enterRoom(Request r) throws ApiError {
        State.User user = r.user();
        long me = user.user_id;
        Room room = room(r);
        Long in = current.get(me);
        if (in != null && in != room.roomId) {
            throw new ApiError(ERR_IN_OTHER_ROOM, "you are still in another room");
        }
        if (!room.users.containsKey(me)) {
            room.users.put(me, scores.getAndIncrement());
            current.put(me, room.roomId);
            notice(room, NTF_JOINED, me, 0, "{\"online_num\":" + room.users.size() + "}");
        }
        return roomData(room, me);
    }

    private Object currentRoom(Request r) throws ApiError {
        long me = r.user().user_id;
        Long in = current.get(me);
        Room room = in == null ? null : rooms.get(in);
        if (room == null || room.closed) {
            throw new ApiError(LocalServer.ERR_NOT_FOUND, "you are in no room");
        }
        return roomData(room, me);
    }

    /** A user leaves; a room its owner leaves has no host any more and closes. */
    private Object leaveRoom(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = rooms.get(r.getLong("room_id", 0));
        if (room != null && room.users.containsKey(me)) {
            if (room.ownerId == me) {
                close(room, NTF_HOST_LEFT, me);
            } else {
                removeUser(room, me);
            }
        }
        return null;
    }

    private void removeUser(Room room, long userId) {
        Seat seat = seatOf(room, userId);
        if (seat != null) {
            seat.userId = 0;
            notice(room, NTF_DOWN, userId, seat.seatId);
        }
        room.users.remove(userId);
        room.applies.remove(userId);
        room.invites.remove(userId);
        current.remove(userId);
        notice(room, NTF_LEFT, userId, 0, "{\"online_num\":" + room.users.size() + "}");
    }

    private Object closeRoom(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = room(r);
        requireOwner(room, me);
        close(room, NTF_ROOM_CLOSED, me);
        return null;
    }

    private void close(Room room, int action, long byUserId) {
        room.closed = true;
        for (Long userId : room.users.keySet()) {
            current.remove(userId);
        }
        room.users.clear();
        notice(room, action, byUserId, 0);
    }

    private Object updateAnnouncement(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = room(r);
        requireOwner(room, me);
        String text = r.get("announcement", "");
        room.announcement = text.length() > 180 ? text.substring(0, 180) : text;
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("announcement", room.announcement);
        extra.put("is_template", r.getInt("is_template", 0));
        notice(room, NTF_ANNOUNCEMENT, me, 0, gson.toJson(extra));
        return null;
    }

    private Object roomUsers(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        long after = r.getLong("last_score", 0);
        List<Object> users = new ArrayList<>();
        long last = after;
        for (Map.Entry<Long, Long> e : room.users.entrySet()) {
            if (e.getValue() > after && users.size() < PAGE) {
                users.add(userJson(e.getKey()));
                last = e.getValue();
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("users", users);
        answer.put("online_num", room.users.size());
        answer.put("last_score", last);
        return answer;
    }

    private Object banners() {
        String base = server.baseUrl;
        List<Object> list = new ArrayList<>();
        Map<String, Object> games = new LinkedHashMap<>();
        games.put("type", 0);
        games.put("icon", "");
        games.put("jump_address", base + "/h5/gameCenter");
        games.put("local_path", "");
        games.put("gift_id", 0);
        list.add(games);
        Map<String, Object> wheel = new LinkedHashMap<>();
        wheel.put("type", 0);
        wheel.put("icon", "");
        wheel.put("jump_address", base + "/h5/luckyWheel");
        wheel.put("local_path", "");
        wheel.put("gift_id", 0);
        list.add(wheel);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("banner_list", list);
        return answer;
    }

    // ---- seats ------------------------------------------------------------------------------

    private static Seat seatOf(Room room, long userId) {
        for (Seat seat : room.seats) {
            if (seat.userId == userId) {
                return seat;
            }
        }
        return null;
    }

    private static Seat seat(Room room, int seatId) throws ApiError {
        for (Seat seat : room.seats) {
            if (seat.seatId == seatId) {
                return seat;
            }
        }
        throw new ApiError(ERR_NO_SEAT, "no such seat");
    }

    private static Seat firstFree(Room room) throws ApiError {
        for (Seat seat : room.seats) {
            if (seat.userId == 0 && seat.seatStatus == 1) {
                return seat;
            }
        }
        throw new ApiError(ERR_SEAT_TAKEN, "every seat is taken");
    }

    /** The seat asked for when it is free; a taken or closed seat is refused. */
    private static Seat freeSeat(Room room, int seatId) throws ApiError {
        Seat seat = seat(room, seatId);
        if (seat.seatStatus == 0) {
            throw new ApiError(ERR_SEAT_CLOSED, "this seat is closed");
        }
        if (seat.userId != 0) {
            throw new ApiError(ERR_SEAT_TAKEN, "this seat is taken");
        }
        return seat;
    }

    /** Seats the user (leaving any seat they had) with the mic on, and tells the room. */
    private void sit(Room room, Seat seat, long userId) {
        Seat old = seatOf(room, userId);
        if (old != null) {
            old.userId = 0;
        }
        seat.userId = userId;
        seat.micStatus = 1;
        room.applies.remove(userId);
        room.invites.remove(userId);
        notice(room, NTF_SIT, userId, seat.seatId);
    }

    private Map<String, Object> seatAnswer(Seat seat) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("seat_id", seat.seatId);
        return answer;
    }

    private Object applySit(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        Seat seat = freeSeat(room, r.getInt("seat_id", 0));
        if (room.ownerId == me || room.applyMic == 0) {
            sit(room, seat, me);
        } else {
            room.applies.put(me, seat.seatId);
            operation(room.ownerId, room, OP_APPLY, me, seat.seatId);
        }
        return seatAnswer(seat);
    }

    private Object autoSit(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        if (room.applyMic == 1 && room.ownerId != me) {
            throw new ApiError(ERR_NOT_OWNER, "this room's seats need the owner's approval");
        }
        int seatId = r.getInt("seat_id", 0);
        Seat seat = seatId > 0 ? freeSeat(room, seatId) : firstFree(room);
        sit(room, seat, me);
        return seatAnswer(seat);
    }

    private Object agreeSit(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        Integer invited = room.invites.get(me);
        if (invited == null) {
            throw new ApiError(ERR_NOT_OWNER, "you have no invitation");
        }
        int seatId = r.getInt("seat_id", 0);
        Seat seat;
        if (seatId > 0) {
            seat = freeSeat(room, seatId);
        } else if (invited > 0 && seat(room, invited).userId == 0 && seat(room, invited).seatStatus == 1) {
            seat = seat(room, invited);
        } else {
            seat = firstFree(room);
        }
        sit(room, seat, me);
        operation(room.ownerId, room, OP_ACCEPT, me, seat.seatId);
        return seatAnswer(seat);
    }

    private Object refuseSit(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        Integer invited = room.invites.remove(me);
        if (invited == null) {
            throw new ApiError(ERR_NOT_OWNER, "you have no invitation");
        }
        operation(room.ownerId, room, OP_REJECT, me, invited);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("seat_id", invited);
        return answer;
    }

    /** The owner seats a user who asked for a seat. */
    private Object applySet(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        long userId = r.getLong("set_user_id", 0);
        if (!room.users.containsKey(userId)) {
            throw new ApiError(ERR_NOT_IN_ROOM, "this user has left the room");
        }
        if (r.getInt("action", 1) != 1) {
            room.applies.remove(userId);
            return null;
        }
        Integer asked = room.applies.get(userId);
        int seatId = r.getInt("seat_id", 0);
        Seat seat;
        if (seatId > 0 && seat(room, seatId).userId == 0 && seat(room, seatId).seatStatus == 1) {
            seat = seat(room, seatId);
        } else if (asked != null && seat(room, asked).userId == 0 && seat(room, asked).seatStatus == 1) {
            seat = seat(room, asked);
        } else {
            seat = firstFree(room);
        }
        sit(room, seat, userId);
        operation(userId, room, OP_GOT_SEAT, me, seat.seatId);
        return null;
    }

    private Object inviteSit(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        long userId = r.getLong("be_invited_uid", 0);
        if (!room.users.containsKey(userId)) {
            throw new ApiError(ERR_NOT_IN_ROOM, "this user has left the room");
        }
        if (seatOf(room, userId) != null) {
            throw new ApiError(ERR_SEAT_TAKEN, "this user is already on a seat");
        }
        int seatId = r.getInt("seat_id", 0);
        room.invites.put(userId, seatId);
        operation(userId, room, OP_INVITE, me, seatId);
        return null;
    }

    private Object inviteSitUsers(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        long after = 0;
        try {
            after = Long.parseLong(r.get("last_score", "0"));
        } catch (NumberFormatException ignored) {
        }
        List<Object> requests = new ArrayList<>();
        if (after == 0) {
            for (Long userId : room.applies.keySet()) {
                requests.add(userJson(userId));
            }
        }
        List<Object> online = new ArrayList<>();
        long last = after;
        int listeners = 0;
        for (Map.Entry<Long, Long> e : room.users.entrySet()) {
            long userId = e.getKey();
            if (userId == room.ownerId || seatOf(room, userId) != null || room.applies.containsKey(userId)) {
                continue;
            }
            listeners++;
            if (e.getValue() > after && online.size() < PAGE) {
                online.add(userJson(userId));
                last = e.getValue();
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("request_users", requests);
        answer.put("request_num", room.applies.size());
        answer.put("online_users", online);
        answer.put("online_num", listeners);
        answer.put("last_score", String.valueOf(last));
        return answer;
    }

    private Object kickOutSeat(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        Seat seat = seat(room, r.getInt("seat_id", 0));
        long userId = r.getLong("sitting_user_id", 0);
        if (seat.userId == 0 || seat.userId != userId) {
            throw new ApiError(ERR_NO_SEAT, "this user is not on that seat");
        }
        seat.userId = 0;
        // the user hears of it first: the app clears its own seat only while it still shows them there
        operation(userId, room, OP_KICK_SEAT, me, seat.seatId);
        notice(room, NTF_DOWN, userId, seat.seatId);
        return null;
    }

    private Object leaveSeat(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        Seat seat = seat(room, r.getInt("seat_id", 0));
        if (seat.userId != me) {
            throw new ApiError(ERR_NO_SEAT, "you are not on that seat");
        }
        seat.userId = 0;
        notice(room, NTF_DOWN, me, seat.seatId);
        return null;
    }

    private Object seatStatus(Request r, int status) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        Seat seat = seat(room, r.getInt("seat_id", 0));
        if (status == 0 && seat.userId != 0) {
            if (seat.userId == me) {
                throw new ApiError(ERR_SEAT_TAKEN, "leave the seat before closing it");
            }
            long userId = seat.userId;
            seat.userId = 0;
            operation(userId, room, OP_KICK_SEAT, me, seat.seatId);
            notice(room, NTF_DOWN, userId, seat.seatId);
        }
        seat.seatStatus = status;
        notice(room, status == 1 ? NTF_OPEN_SEAT : NTF_CLOSE_SEAT, me, seat.seatId);
        return null;
    }

    private Object micStatus(Request r, int status) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        Seat seat = seat(room, r.getInt("seat_id", 0));
        if (seat.userId == 0) {
            throw new ApiError(ERR_NO_SEAT, "nobody is on that seat");
        }
        if (seat.userId != me && room.ownerId != me) {
            throw new ApiError(ERR_NOT_OWNER, "only the owner can switch another user's mic");
        }
        seat.micStatus = status;
        notice(room, status == 1 ? NTF_OPEN_MIC : NTF_CLOSE_MIC, seat.userId, seat.seatId);
        return null;
    }

    // ---- coins ------------------------------------------------------------------------------

    /**
     * Records diamonds one user spent on another (a gift); with a room id they count for that
     * room's coin ranking. For the endpoints that send gifts.
     */
    synchronized void recordGift(long roomId, long fromId, long toId, long diamonds) {
        Payment payment = new Payment();
        payment.fromId = fromId;
        payment.toId = toId;
        payment.diamonds = diamonds;
        payment.time = now();
        payments.add(payment);
        Room room = rooms.get(roomId);
        if (room != null) {
            room.coins.computeIfAbsent(toId, k -> new HashMap<>()).merge(fromId, diamonds, Long::sum);
        }
    }

    /**
     * The room-wide ranking lists the users by coins received in the room (top 10); with
     * target_user_id it lists who gave that user coins (top 3). my_item is the caller's own row.
     */
    private Object coinList(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = room(r);
        long target = r.getLong("target_user_id", 0);
        Map<Long, Long> totals = new HashMap<>();
        if (target > 0) {
            totals.putAll(room.coins.getOrDefault(target, Map.of()));
        } else {
            for (Map.Entry<Long, Map<Long, Long>> e : room.coins.entrySet()) {
                long sum = 0;
                for (long c : e.getValue().values()) {
                    sum += c;
                }
                totals.put(e.getKey(), sum);
            }
        }
        List<Map.Entry<Long, Long>> ranked = new ArrayList<>(totals.entrySet());
        ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int limit = target > 0 ? 3 : 10;
        List<Object> items = new ArrayList<>();
        Object mine = null;
        for (int i = 0; i < ranked.size(); i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("user", userJson(ranked.get(i).getKey()));
            item.put("coin", ranked.get(i).getValue());
            item.put("rank", i);
            if (i < limit) {
                items.add(item);
            }
            if (ranked.get(i).getKey() == me) {
                mine = item;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("items", items);
        answer.put("total", ranked.size());
        answer.put("my_item", mine);
        return answer;
    }

    /** Users who spent diamonds on the caller, latest payment first, before last_pay_time. */
    private Object payUserList(Request r) throws ApiError {
        long me = r.user().user_id;
        long before = r.getLong("last_pay_time", 0);
        Map<Long, long[]> byUser = new LinkedHashMap<>();
        for (Payment p : payments) {
            if (p.toId == me) {
                long[] sumAndTime = byUser.computeIfAbsent(p.fromId, k -> new long[2]);
                sumAndTime[0] += p.diamonds;
                sumAndTime[1] = Math.max(sumAndTime[1], p.time);
            }
        }
        List<Map.Entry<Long, long[]>> rows = new ArrayList<>(byUser.entrySet());
        rows.removeIf(e -> before > 0 && e.getValue()[1] >= before);
        rows.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : rows.subList(0, Math.min(PAGE, rows.size()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user", userJson(e.getKey()));
            row.put("diamond", e.getValue()[0]);
            row.put("last_pay_time", e.getValue()[1]);
            list.add(row);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        answer.put("has_next", rows.size() > PAGE ? 1 : 0);
        return answer;
    }

    // ---- games ------------------------------------------------------------------------------

    private boolean pay(long userId, long diamonds) {
        PayApi pay = PayApi.of(server);
        PayApi.Wallet wallet = pay.wallet(userId);
        synchronized (wallet) {
            if (wallet.balance < diamonds) {
                return false;
            }
            wallet.balance -= diamonds;
            return true;
        }
    }

    private void credit(long userId, long diamonds) {
        PayApi.Wallet wallet = PayApi.of(server).wallet(userId);
        synchronized (wallet) {
            wallet.balance += diamonds;
        }
    }

    /** A truth-or-dare round with the chosen users; the starter pays the price for each. */
    private Object startAdventure(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        if (room.adventure != null && room.adventure.endTime > now()) {
            throw new ApiError(ERR_GAME, "a round is running already");
        }
        String[] ids = r.get("user_ids", "").split(",");
        int chosen = 0;
        for (String id : ids) {
            if (!id.trim().isEmpty()) {
                chosen++;
            }
        }
        if (chosen == 0) {
            throw new ApiError(ERR_GAME, "choose at least one user");
        }
        if (!pay(me, (long) adventurePrice * chosen)) {
            throw new ApiError(ERR_ADVENTURE_DIAMONDS, "not enough diamonds");
        }
        Adventure adventure = new Adventure();
        adventure.starterId = me;
        String question = r.get("question", "");
        adventure.question = question.isEmpty() ? questions.get(random.nextInt(questions.size())) : question;
        adventure.countdown = adventureCountdown;
        adventure.endTime = now() + adventureCountdown + adventureAnswerSeconds;
        room.adventure = adventure;
        notice(room, NTF_GAME, me, 0);
        return adventureJson(adventure);
    }

    private Object wheelConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("max_members", wheelMaxMembers);
        config.put("stake", wheelStake);
        config.put("winner_count", 1);
        config.put("guess_duration", wheelGuessMs);
        config.put("pick_seconds", wheelPickSeconds);
        config.put("ready_seconds", wheelReadySeconds);
        config.put("result_duration", wheelResultMs);
        return config;
    }

    private WheelGame openWheel(Room room, long creatorId) throws ApiError {
        if (room.wheel != null && room.wheel.status != 3) {
            throw new ApiError(ERR_GAME, "a game is open already");
        }
        WheelGame game = new WheelGame();
        game.gameId = nextGameId.getAndIncrement();
        game.createId = creatorId;
        room.wheel = game;
        push(room, new ImWheelGameStartBean());
        return game;
    }

    private Object createWheelGame(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        openWheel(room, me);
        return null;
    }

    private Object applyWheelGame(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        ImWheelGameAskBean ask = new ImWheelGameAskBean();
        ask.setRoom_id(room.roomId);
        ask.setUser(roomUser(me));
        RongIMClient.deliverFromServer(SENDER, String.valueOf(room.ownerId), ConversationType.SYSTEM, ask);
        return null;
    }

    private Object agreeWheelGame(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        long userId = r.getLong("user_id", 0);
        if (!room.users.containsKey(userId)) {
            throw new ApiError(ERR_NOT_IN_ROOM, "this user has left the room");
        }
        openWheel(room, userId);
        return null;
    }

    private Object refuseWheelGame(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomWithMe(r, me);
        requireOwner(room, me);
        return null;
    }

    private Room roomOfGame(long gameId) throws ApiError {
        for (Room room : rooms.values()) {
            if (!room.closed && room.wheel != null && room.wheel.gameId == gameId) {
                return room;
            }
        }
        throw new ApiError(ERR_GAME, "this game is over");
    }

    private Object joinWheelGame(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomOfGame(r.getLong("game_id", 0));
        WheelGame game = room.wheel;
        if (!room.users.containsKey(me)) {
            throw new ApiError(ERR_NOT_IN_ROOM, "you are not in this room");
        }
        if (game.status != 1) {
            throw new ApiError(ERR_GAME, "the draw has started");
        }
        if (game.members.contains(me)) {
            return null;
        }
        if (game.members.size() >= wheelMaxMembers) {
            throw new ApiError(ERR_GAME, "the game is full");
        }
        if (!pay(me, wheelStake)) {
            throw new ApiError(ERR_NO_DIAMOND, "not enough diamonds");
        }
        game.members.add(me);
        push(room, new ImWheelGameActionBean());
        return null;
    }

    /** Draws the order the members drop out in; the last one wins the pot. */
    private Object startWheelGame(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomOfGame(r.getLong("game_id", 0));
        WheelGame game = room.wheel;
        if (game.createId != me) {
            throw new ApiError(ERR_NOT_OWNER, "only who opened the game can start it");
        }
        if (game.status != 1) {
            throw new ApiError(ERR_GAME, "the draw has started");
        }
        if (game.members.size() < 2) {
            throw new ApiError(ERR_GAME, "at least two members are needed");
        }
        List<Long> order = new ArrayList<>(game.members);
        Collections.shuffle(order, random);
        game.winUserId = order.remove(order.size() - 1);
        game.kicks.addAll(order);
        game.status = 2;
        game.startTime = now() + 1;
        long roundMs = wheelGuessMs + (wheelPickSeconds + wheelReadySeconds) * 1000L;
        game.endTime = game.startTime + (roundMs * game.kicks.size() + wheelResultMs + 999) / 1000;
        credit(game.winUserId, (long) wheelStake * game.members.size());
        push(room, new ImWheelGameStartBean());
        return null;
    }

    private Object endWheelGame(Request r) throws ApiError {
        long me = r.user().user_id;
        Room room = roomOfGame(r.getLong("game_id", 0));
        WheelGame game = room.wheel;
        if (game.createId != me && room.ownerId != me) {
            throw new ApiError(ERR_NOT_OWNER, "only who opened the game can end it");
        }
        if (game.status != 1) {
            throw new ApiError(ERR_GAME, "the draw has started");
        }
        for (long member : game.members) {
            credit(member, wheelStake);
        }
        room.wheel = null;
        push(room, new ImWheelGameActionBean());
        return null;
    }

    /** Rounds over by the clock: a finished draw shows its result a while, then goes. */
    private void expireGames(Room room) {
        if (room.adventure != null && room.adventure.endTime <= now()) {
            room.adventure = null;
        }
        WheelGame game = room.wheel;
        if (game != null && game.status >= 2) {
            if (now() >= game.endTime + 10) {
                room.wheel = null;
            } else if (now() >= game.endTime) {
                game.status = 3;
            }
        }
    }

    // ---- JSON and messages ------------------------------------------------------------------

    private Object roomData(Room room, long me) {
        return roomJson(room, true, me);
    }

    private Map<String, Object> roomJson(Room room, boolean withSeats, long me) {
        expireGames(room);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("room_id", room.roomId);
        json.put("title", room.title);
        json.put("announcement", room.announcement);
        json.put("owner", userJson(room.ownerId));
        json.put("online_num", room.users.size());
        json.put("ry_id", room.ryId);
        json.put("channel_key", room.channelKey);
        json.put("bg_url", "");
        json.put("need_apply_microphone", room.applyMic);
        json.put("category", room.category);
        json.put("room_type", room.roomType);
        json.put("tag_icon", "");
        json.put("is_ad", 0);
        json.put("is_heart", room.wheel != null ? 1 : 0);
        json.put("primary_flag", room.users.containsKey(me) ? 1 : 0);
        json.put("secondary_flag", 0);
        if (room.adventure != null) {
            json.put("adventure", adventureJson(room.adventure));
        }
        Map<String, Object> adventure = new LinkedHashMap<>();
        adventure.put("price", adventurePrice);
        adventure.put("countdown", adventureCountdown);
        adventure.put("answer_seconds", adventureAnswerSeconds);
        adventure.put("rules", "Choose who plays, and everyone chosen answers the question or takes the dare. "
                + "A round costs " + adventurePrice + " diamonds per player.");
        adventure.put("questions", questions);
        Map<String, Object> gameConfig = new LinkedHashMap<>();
        gameConfig.put("adventure", adventure);
        json.put("game_config", gameConfig);
        if (room.wheel != null) {
            json.put("wheel_game", wheelJson(room.wheel));
        }
        if (withSeats) {
            List<Object> seats = new ArrayList<>();
            for (Seat seat : room.seats) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("seat_id", seat.seatId);
                s.put("mic_status", seat.micStatus);
                s.put("seat_status", seat.seatStatus);
                s.put("extra", 0);
                if (seat.userId != 0) {
                    s.put("user", userJson(seat.userId));
                }
                seats.add(s);
            }
            json.put("seats", seats);
        }
        return json;
    }

    private Map<String, Object> adventureJson(Adventure adventure) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("user", userJson(adventure.starterId));
        json.put("countdown", adventure.countdown);
        json.put("end_time", adventure.endTime);
        json.put("question", adventure.question);
        return json;
    }

    private Map<String, Object> wheelJson(WheelGame game) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("game_id", game.gameId);
        json.put("status", game.status);
        json.put("create_id", game.createId);
        json.put("start_time", game.startTime);
        List<Object> members = new ArrayList<>();
        for (long member : game.members) {
            members.add(userJson(member));
        }
        json.put("members_list", members);
        json.put("kick_list", game.kicks);
        json.put("win_user_id", game.winUserId);
        return json;
    }

    /** A user as the room endpoints send them (RoomUser). */
    Map<String, Object> userJson(long userId) {
        State.User user = state.users.get(userId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("user_id", userId);
        if (user != null) {
            json.put("ry_id", user.ry_id);
            json.put("nick_id", user.nick_id);
            json.put("nickname", user.nickname);
            json.put("avatar", user.avatar);
            json.put("thumbnail_avatar", user.avatar);
            json.put("sex", user.sex);
            json.put("birthday", user.birthday);
            json.put("type", user.type);
            json.put("user_type", user.user_type);
        }
        PayApi pay = PayApi.of(server);
        if (pay != null) {
            PayApi.Wallet wallet = pay.wallet(userId);
            synchronized (wallet) {
                json.put("is_vip", wallet.vipUntil > now() ? 1 : 0);
            }
        }
        return json;
    }

    private RoomUser roomUser(long userId) {
        return gson.fromJson(gson.toJson(userJson(userId)), RoomUser.class);
    }

    private void notice(Room room, int action, long userId, int seatId) {
        notice(room, action, userId, seatId, null);
    }

    /** A notice to everyone in the room's chat room. */
    private void notice(Room room, int action, long userId, int seatId, String extra) {
        ImRoomNtfBean bean = new ImRoomNtfBean();
        bean.setRoom_id(room.roomId);
        bean.setAction_type(action);
        bean.setAction_user(roomUser(userId));
        bean.setSeat_id(seatId);
        bean.setExtra(extra);
        push(room, bean);
    }

    /** A seat operation for one user: a request for the owner, an invitation, a change of seat. */
    private void operation(long toUserId, Room room, int type, long byUserId, int seatId) {
        ImRoomOperationBean bean = new ImRoomOperationBean();
        bean.setRoom_id(room.roomId);
        bean.setOperation_type(type);
        bean.setOperation_user(roomUser(byUserId));
        bean.setSeat_id(seatId);
        State.User to = state.users.get(toUserId);
        RongIMClient.deliverFromServer(SENDER, to != null ? to.ry_id : String.valueOf(toUserId), ConversationType.SYSTEM, bean);
    }

    private void push(Room room, MessageContent content) {
        if (content instanceof ImWheelGameStartBean) {
            ((ImWheelGameStartBean) content).setRoom_id(room.roomId);
        } else if (content instanceof ImWheelGameActionBean) {
            ((ImWheelGameActionBean) content).setRoom_id(room.roomId);
        }
        RongIMClient.deliverFromServer(SENDER, room.ryId, ConversationType.CHATROOM, content);
    }
}
