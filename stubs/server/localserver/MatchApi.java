/* Local back end (stand-in, see LocalServer): random 1-to-1 video matching. */
package localserver;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Random 1-to-1 video matching. A user (or a host, user_type 1) asks to be matched and waits in
 * the server's queue; the server pairs each waiting user with the first waiting host of the sex
 * the user filtered for (0 any, 1 male, 2 female), opens a channel and tells both sides through
 * the IM "MATCH_CALL" message: the host gets MATCH_CALL_MCN_START (with the coins a minute earns
 * it), the user MATCH_CALL_DERECT_ENTER. Hanging up or refusing ends the match and tells the
 * other side (MATCH_CALL_END). A user's match costs one of the day's free matches, else one of the
 * bought match times, else diamonds (VIP users match for free unless they filter by sex); each
 * minute with a host is paid to the host (costByTime). Ended calls are kept as each side's match
 * records; hosts see their day's matches and earnings as task progress.
 */
public class MatchApi {

    /** The caller is already waiting for a match (the app then just shows the waiting screen). */
    static final int ERR_MATCHING = 6024;
    /** Not enough diamonds for the match or for the next minute. */
    static final int ERR_NO_DIAMOND = 6000;
    /** No such match, or the caller is not part of it. */
    static final int ERR_NO_MATCH = 6012;

    static final int FREE_MATCHES_PER_DAY = 3;
    static final int MATCH_COST = 20;
    static final int FILTER_COST = 60;
    /** What a minute with a host costs the user, and earns the host. */
    static final int HOST_MINUTE_PRICE = 60;
    /** Second of a call with a host at which the first minute is paid. */
    static final int MCN_BILLING_BEGIN = 10;
    /** Seconds a user whose balance ran out has to recharge before the call ends. */
    static final int MCN_COUNT_DOWN = 10;
    /**
     * A call at least this long counts as a valid match; longer than the app waits for the peer to
     * join the channel (video_match_check_second), so a call nobody joined is not valid.
     */
    static final int VALID_MATCH_SECONDS = 15;
    /** leftMatchCounts of a VIP user: free matches without end (the app hides the counter). */
    static final int UNLIMITED = 999999;
    private static final long DAY_SECONDS = 24 * 60 * 60;

    /** call_type of the MATCH_CALL message. */
    static final int CALL_MCN_START = 1;
    static final int CALL_DIRECT_ENTER = 2;
    static final int CALL_END = 3;

    private static final String[] MATCHING_TIPS = {
            "Smile! The camera is on.",
            "Say hello first, people love it.",
            "Be kind: rude users get reported.",
            "Matching with people nearby..."
    };

    /** Someone waiting in the queue. */
    static class Waiting {
        long userId;
        int filterSex;
        long since = System.currentTimeMillis();
    }

    /** A match from pairing to hang-up. */
    static class Match {
        String channel;
        long userId;
        long hostId;
        int filterSex;
        long created = System.currentTimeMillis();
        boolean charged;
        boolean ended;
        boolean valid;
        long duration;
        int paidMinutes;
    }

    /** One ended match as a side sees it. */
    static class Record {
        long peerId;
        long hangupTime;
        long duration;
    }

    private final LocalServer server;
    private final State state;
    /** Waiting users and hosts, in arrival order. Guarded by this. */
    private final Map<Long, Waiting> waitingUsers = new LinkedHashMap<>();
    private final Map<Long, Waiting> waitingHosts = new LinkedHashMap<>();
    final Map<String, Match> matches = new ConcurrentHashMap<>();
    final Map<Long, List<Record>> records = new ConcurrentHashMap<>();
    /** User id to {day, free matches used that day}. */
    private final Map<Long, long[]> freeUsed = new ConcurrentHashMap<>();
    /** Host id to {day, coins earned that day}. */
    private final Map<Long, long[]> hostIncome = new ConcurrentHashMap<>();
    /** costByTime random_keys already paid, so a retried minute is not paid twice. */
    private final Map<String, Boolean> paidKeys = new ConcurrentHashMap<>();
    private final AtomicLong nextChannel = new AtomicLong(1);

    private static final Map<LocalServer, MatchApi> BY_SERVER = new ConcurrentHashMap<>();

    MatchApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
        BY_SERVER.put(server, this);
    }

    /** Test set-up: how many of today's free matches the user has used. */
    public static void setFreeMatchesUsed(LocalServer server, long userId, int used) {
        today(BY_SERVER.get(server).freeUsed, userId)[1] = used;
    }

    /** Test set-up: the channel of the user's newest match (what the IM told that side), or null. */
    public static String channelOf(LocalServer server, long userId) {
        Match newest = null;
        for (Match m : BY_SERVER.get(server).matches.values()) {
            if ((m.userId == userId || m.hostId == userId) && (newest == null || m.created >= newest.created)) {
                newest = m;
            }
        }
        return newest == null ? null : newest.channel;
    }

    void register() {
        server.on("/xchat/user/userApi/GetVideoMatchConfig", r -> config(r.user()));
        server.on("/xchat/user/userApi/GetVideoMatchUsers", this::startMatch);
        server.on("/xchat/user/userApi/VideoMatchCancel", r -> {
            long id = r.user().user_id;
            synchronized (this) {
                waitingUsers.remove(id);
                waitingHosts.remove(id);
            }
            return null;
        });
        server.on("/xchat/user/userApi/VideoMatchCharge", this::charge);
        server.on("/xchat/user/userApi/VideoMatchHangup", this::hangup);
        server.on("/xchat/user/userApi/VideoMatchRefuse", this::refuse);
        server.on("/xchat.paycenter/payCenterApi/costByTime", this::costByTime);
        server.on("/xchat/common/commonApi/GetAppEnterSetting", this::enterSetting);
        server.on("/xchat/user/userApi/GetVideoMatchRecord", this::matchRecord);
        server.on("/xchat.paycenter/payCenterApiH5/GetMcnVideoMatchTask", r -> hostTasks(r.user()));
    }

    // ---- config and queue ----

    /** MatchConfig on the wire. */
    private Map<String, Object> config(State.User user) {
        // Hosts are matched for free (they earn from the match); VIP users too, unless filtering.
        boolean vip = isVip(user.user_id) || isHost(user);
        int left = vip ? UNLIMITED : freeLeft(user.user_id);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("matchCost", MATCH_COST);
        c.put("filterCose", FILTER_COST);
        c.put("leftMatchCounts", left);
        c.put("matchingTips", MATCHING_TIPS);
        c.put("isCanHalTime", !vip && left == 0 ? 1 : 0);
        c.put("halfCountDown", 30);
        c.put("rewardFreeTimes", 1);
        c.put("adProbability", 50);
        c.put("mcnBillingBeginTime", MCN_BILLING_BEGIN);
        c.put("mcnCountDownTime", MCN_COUNT_DOWN);
        return c;
    }

    private Object startMatch(Request r) throws ApiError {
        State.User user = r.user();
        int filterSex = r.getInt("filter_sex", 0);
        if (filterSex < 0 || filterSex > 2) {
            throw new ApiError(LocalServer.ERR_PARAM, "bad filter_sex " + filterSex);
        }
        boolean host = isHost(user);
        if (!host && !canPay(user.user_id, filterSex)) {
            throw new ApiError(ERR_NO_DIAMOND, "Not enough diamonds to match, please recharge");
        }
        List<Match> paired;
        synchronized (this) {
            if (waitingUsers.containsKey(user.user_id) || waitingHosts.containsKey(user.user_id)) {
                throw new ApiError(ERR_MATCHING, "You are already matching");
            }
            Waiting w = new Waiting();
            w.userId = user.user_id;
            w.filterSex = host ? 0 : filterSex;
            (host ? waitingHosts : waitingUsers).put(user.user_id, w);
            paired = pair();
        }
        for (Match m : paired) {
            announce(m);
        }
        return null;
    }

    /** Pairs waiting users with waiting hosts, oldest first. Call holding this. */
    private List<Match> pair() {
        List<Match> made = new ArrayList<>();
        Iterator<Waiting> users = waitingUsers.values().iterator();
        while (users.hasNext()) {
            Waiting u = users.next();
            Waiting found = null;
            for (Waiting h : waitingHosts.values()) {
                State.User hostUser = state.users.get(h.userId);
                if (h.userId != u.userId && hostUser != null
                        && (u.filterSex == 0 || hostUser.sex == u.filterSex)) {
                    found = h;
                    break;
                }
            }
            if (found == null) {
                continue;
            }
            users.remove();
            waitingHosts.remove(found.userId);
            Match m = new Match();
            m.channel = "match_" + nextChannel.getAndIncrement();
            m.userId = u.userId;
            m.hostId = found.userId;
            m.filterSex = u.filterSex;
            matches.put(m.channel, m);
            made.add(m);
        }
        return made;
    }

    /** Tells both sides of a new match where to meet. */
    private void announce(Match m) {
        State.User user = state.users.get(m.userId);
        State.User host = state.users.get(m.hostId);
        MatchCall toHost = new MatchCall(m.channel, CALL_MCN_START);
        toHost.giveCoin = HOST_MINUTE_PRICE;
        toHost.roomToken = token(m.channel, m.hostId);
        toHost.user = peer(user, 0);
        push(host, toHost);
        MatchCall toUser = new MatchCall(m.channel, CALL_DIRECT_ENTER);
        toUser.roomToken = token(m.channel, m.userId);
        toUser.user = peer(host, HOST_MINUTE_PRICE);
        push(user, toUser);
    }

    // ---- during and after the call ----

    /** The user's one charge for the match (the app asks once the call is on). */
    private Object charge(Request r) throws ApiError {
        State.User user = r.user();
        Match m = matchOf(r.require("channel_id"), user.user_id);
        if (m.userId != user.user_id) {
            throw new ApiError(ERR_NO_MATCH, "only the matching user pays the match");
        }
        synchronized (m) {
            if (!m.charged) {
                pay(user.user_id, m.filterSex);
                m.charged = true;
            }
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("today_free_match", isVip(user.user_id) ? UNLIMITED : freeLeft(user.user_id));
        return res;
    }

    /** A minute of the call with a host, paid by the user to the host. */
    private Object costByTime(Request r) throws ApiError {
        State.User payer = r.user();
        Match m = matchOf(r.require("channel_id"), payer.user_id);
        long hostId = Long.parseLong(r.require("to_user_id"));
        if (m.hostId != hostId || m.userId != payer.user_id) {
            throw new ApiError(ERR_NO_MATCH, "to_user_id is not the host of this match");
        }
        String key = m.channel + ":" + r.get("random_key", String.valueOf(System.nanoTime()));
        if (paidKeys.putIfAbsent(key, Boolean.TRUE) != null) {
            return null;
        }
        synchronized (m) {
            if (m.ended) {
                paidKeys.remove(key);
                throw new ApiError(ERR_NO_MATCH, "the match is over");
            }
            PayApi.Wallet w = PayApi.of(server).wallet(payer.user_id);
            synchronized (w) {
                if (w.balance < HOST_MINUTE_PRICE) {
                    paidKeys.remove(key);
                    throw new ApiError(ERR_NO_DIAMOND, "Not enough diamonds, please recharge");
                }
                w.balance -= HOST_MINUTE_PRICE;
            }
            m.paidMinutes++;
            today(hostIncome, hostId)[1] += HOST_MINUTE_PRICE;
        }
        return null;
    }

    private Object hangup(Request r) throws ApiError {
        State.User caller = r.user();
        Match m = matchOf(r.require("channel_id"), caller.user_id);
        long duration = Math.max(0, r.getLong("duration", (System.currentTimeMillis() - m.created) / 1000));
        boolean ending;
        synchronized (m) {
            ending = !m.ended;
            if (ending) {
                m.ended = true;
                m.duration = duration;
                m.valid = duration >= VALID_MATCH_SECONDS;
                long now = System.currentTimeMillis() / 1000;
                record(m.userId, m.hostId, now, duration);
                record(m.hostId, m.userId, now, duration);
            }
        }
        if (ending) {
            MatchCall end = new MatchCall(m.channel, CALL_END);
            end.contactTime = m.duration;
            end.validMatch = m.valid;
            push(state.users.get(other(m, caller.user_id)), end);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("validMatch", m.valid);
        return res;
    }

    /** A side that cannot take the match turns it down; the other side is told it ended. */
    private Object refuse(Request r) throws ApiError {
        State.User caller = r.user();
        Match m = matchOf(r.require("channel_id"), caller.user_id);
        boolean ending;
        synchronized (m) {
            ending = !m.ended;
            m.ended = true;
        }
        if (ending) {
            push(state.users.get(other(m, caller.user_id)), new MatchCall(m.channel, CALL_END));
        }
        return null;
    }

    // ---- entrance, records, host tasks ----

    /** The entrance shown on a page: for the match page, the game center web page. */
    private Object enterSetting(Request r) throws ApiError {
        r.user();
        Map<String, Object> res = new LinkedHashMap<>();
        Object h5 = state.config.get("h5");
        String key = r.get("enter_key", "");
        if ("video_match".equals(key) && h5 instanceof Map && ((Map<?, ?>) h5).get("gameCenter") != null) {
            res.put("enter_type", 2);
            res.put("enter_url", ((Map<?, ?>) h5).get("gameCenter"));
            res.put("enter_icon", "");
        } else {
            res.put("enter_type", 0);
        }
        return res;
    }

    /** UserListBean: the caller's ended matches, latest first, with the peer's profile. */
    private Object matchRecord(Request r) throws ApiError {
        long id = r.user().user_id;
        List<Map<String, Object>> list = new ArrayList<>();
        List<Record> mine = records.getOrDefault(id, new ArrayList<>());
        synchronized (mine) {
            for (int i = mine.size() - 1; i >= 0; i--) {
                Record rec = mine.get(i);
                State.User peer = state.users.get(rec.peerId);
                if (peer == null) {
                    continue;
                }
                Map<String, Object> item = profile(peer);
                item.put("hangup_time", rec.hangupTime);
                item.put("duration", rec.duration);
                list.add(item);
            }
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("list", list);
        return res;
    }

    /** MatchTask: a host's progress today and the coins earned today. */
    private Object hostTasks(State.User user) {
        int matched = 0;
        int valid = 0;
        long minutes = 0;
        long day = currentDay();
        List<Record> mine = records.getOrDefault(user.user_id, new ArrayList<>());
        synchronized (mine) {
            for (Record rec : mine) {
                if (rec.hangupTime / DAY_SECONDS == day) {
                    matched++;
                    if (rec.duration >= VALID_MATCH_SECONDS) {
                        valid++;
                    }
                    minutes += rec.duration / 60;
                }
            }
        }
        List<Map<String, Object>> tasks = new ArrayList<>();
        tasks.add(task(1, "Video matches today", matched, 10));
        tasks.add(task(2, "Valid matches (" + VALID_MATCH_SECONDS + " s or more)", valid, 5));
        tasks.add(task(3, "Minutes in video matches", (int) minutes, 30));
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("task_list", tasks);
        res.put("x_coin", today(hostIncome, user.user_id)[1]);
        return res;
    }

    private static Map<String, Object> task(int id, String title, int current, int target) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", id);
        t.put("title", title);
        t.put("current_count", Math.min(current, target));
        t.put("finished_count", target);
        t.put("status", current >= target ? 1 : 0);
        return t;
    }

    // ---- helpers ----

    private Match matchOf(String channel, long userId) throws ApiError {
        Match m = matches.get(channel);
        if (m == null || (m.userId != userId && m.hostId != userId)) {
            throw new ApiError(ERR_NO_MATCH, "no such match");
        }
        return m;
    }

    private static long other(Match m, long userId) {
        return m.userId == userId ? m.hostId : m.userId;
    }

    private void record(long owner, long peer, long hangupTime, long duration) {
        Record rec = new Record();
        rec.peerId = peer;
        rec.hangupTime = hangupTime;
        rec.duration = duration;
        List<Record> list = records.computeIfAbsent(owner, id -> new ArrayList<>());
        synchronized (list) {
            list.add(rec);
        }
    }

    /** Days since the epoch (UTC): counts of "today" start afresh at midnight UTC. */
    private static long currentDay() {
        return System.currentTimeMillis() / 1000 / DAY_SECONDS;
    }

    private static boolean isHost(State.User user) {
        return user.user_type == 1;
    }

    private boolean isVip(long userId) {
        PayApi.Wallet w = PayApi.of(server).wallet(userId);
        synchronized (w) {
            return w.vipUntil > System.currentTimeMillis() / 1000;
        }
    }

    private int freeLeft(long userId) {
        return (int) Math.max(0, FREE_MATCHES_PER_DAY - today(freeUsed, userId)[1]);
    }

    /** The {day, count} entry of today, started afresh on a new day. */
    private static long[] today(Map<Long, long[]> map, long userId) {
        long day = currentDay();
        long[] entry = map.computeIfAbsent(userId, id -> new long[]{day, 0});
        synchronized (entry) {
            if (entry[0] != day) {
                entry[0] = day;
                entry[1] = 0;
            }
        }
        return entry;
    }

    /** Whether the user can pay a match with this filter, the same way pay() would. */
    private boolean canPay(long userId, int filterSex) {
        if (filterSex == 0 && (isVip(userId) || freeLeft(userId) > 0)) {
            return true;
        }
        PayApi.Wallet w = PayApi.of(server).wallet(userId);
        synchronized (w) {
            if (filterSex == 0 && w.freeMatchCount > 0) {
                return true;
            }
            return w.balance >= (filterSex == 0 ? MATCH_COST : FILTER_COST);
        }
    }

    /**
     * Pays one match: unfiltered matches are free for VIPs, then use a free match of the day, then a
     * bought match time, then diamonds; a sex filter always costs FILTER_COST diamonds.
     */
    private void pay(long userId, int filterSex) throws ApiError {
        if (filterSex == 0) {
            if (isVip(userId)) {
                return;
            }
            long[] used = today(freeUsed, userId);
            synchronized (used) {
                if (used[1] < FREE_MATCHES_PER_DAY) {
                    used[1]++;
                    return;
                }
            }
        }
        PayApi.Wallet w = PayApi.of(server).wallet(userId);
        synchronized (w) {
            if (filterSex == 0 && w.freeMatchCount > 0) {
                w.freeMatchCount--;
                return;
            }
            int cost = filterSex == 0 ? MATCH_COST : FILTER_COST;
            if (w.balance < cost) {
                throw new ApiError(ERR_NO_DIAMOND, "Not enough diamonds, please recharge");
            }
            w.balance -= cost;
        }
    }

    private static String token(String channel, long userId) {
        return "rtc:" + channel + ":" + userId;
    }

    /** A user's profile as the app's beans read it. */
    private Map<String, Object> profile(State.User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("user_id", u.user_id);
        p.put("ry_id", u.ry_id);
        p.put("nickname", u.nickname);
        p.put("avatar", u.avatar);
        p.put("sex", u.sex);
        p.put("birthday", u.birthday);
        p.put("profile", u.profile);
        p.put("nation", u.nation);
        p.put("level", u.level);
        p.put("user_type", u.user_type);
        p.put("is_vip", isVip(u.user_id) ? 1 : 0);
        return p;
    }

    /** The matched peer ("user" of MATCH_CALL); a host's minute price goes with it. */
    private JSONObject peer(State.User u, int videoChargeNum) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : profile(u).entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
            o.put("identity", u.user_type);
            o.put("video_charge_num", videoChargeNum);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** Hands the message to the user through the IM, as the IM server would. */
    private static void push(State.User to, MatchCall call) {
        if (to != null) {
            RongIMClient.deliverFromServer(MatchCall.SENDER, to.ry_id, Conversation.ConversationType.SYSTEM, call);
        }
    }

    /** The IM "MATCH_CALL" message as the server sends it (not stored, like the app's own type). */
    @MessageTag(value = "MATCH_CALL", flag = 0)
    static class MatchCall extends MessageContent {
        /** The system account the match signals come from. */
        static final String SENDER = "10000";

        final String channel;
        final int callType;
        String roomToken;
        int giveCoin;
        long contactTime;
        boolean validMatch;
        JSONObject user;

        MatchCall(String channel, int callType) {
            this.channel = channel;
            this.callType = callType;
        }

        @Override
        public byte[] encode() {
            JSONObject o = new JSONObject();
            try {
                o.put("channel_id", channel);
                o.put("call_type", callType);
                o.put("video_url", "");
                o.put("close_second", 0);
                o.put("contact_time", contactTime);
                o.put("give_x_coin", giveCoin);
                o.put("is_valid_match", validMatch);
                o.put("room_token", roomToken);
                if (user != null) {
                    o.put("user", user);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByteArray(encode());
        }
    }
}
