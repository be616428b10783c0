/* Local back end (stand-in, see LocalServer): paid 1-to-1 voice and video calls. */
package localserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Paid 1-to-1 voice and video calls. The app rings the callee itself (the IM "CALL" message) on a
 * channel it names "callerId_calleeId_millis"; the server checks each call request against the
 * two users that channel names. The caller may first ask for a host's recorded clip to play
 * instead of a live call (getCallInfo: a host who is offline and has a video on the photo wall).
 * The callee accepts (acceptCall: the call is still on while the caller waits, 60 s); the caller
 * then pays each minute from its wallet (costByTime, the price getChargeInfoAndDiamond gives: a
 * host's calls cost other users diamonds), or its free minutes with one of its free calls; a minute
 * it cannot pay ends the call. costByTime of a video match (a "match_" channel) stays MatchApi's.
 * The call engine's encoder settings go out with the config.
 */
class CallApi {

    /** Not enough diamonds for the next minute (the app hangs up). */
    static final int ERR_NO_DIAMOND = 6000;
    /** Nothing to pay for this minute (free minute, or a free call): the app carries on. */
    static final int ERR_NO_NEED_PAY = 6011;
    /** The channel is not a call between these two users, or the call is over. */
    static final int ERR_NO_CALL = 6030;
    static final int ERR_NO_USER = 1301;

    /** How long a caller waits for the callee (CallManager.CallOperator.getRemainingWaitTime). */
    static final long WAIT_MS = 60_000;
    /** Seconds the app waits before a host's clip "picks up". */
    static final int CLIP_DELAY_SECONDS = 3;

    private static final String COST_PATH = "/xchat.paycenter/payCenterApi/costByTime";
    private static final String CHARGE_INFO_PATH = "/xchat.paycenter/payCenterApi/getChargeInfoAndDiamond";

    /** A call as the server knows it, from its first request on. */
    static class Call {
        String channel;
        long callerId;
        long calleeId;
        long created;
        boolean video;
        boolean accepted;
        boolean ended;
        int paidMinutes;
        long paid;
        /** The call's free minutes took one of the caller's free calls (a lucky-wheel prize). */
        boolean freeCall;
        /** Calls whose charge the app asked to simulate (setFakeChargeInfo). */
        boolean fakeCharged;
        final Set<String> paidKeys = ConcurrentHashMap.newKeySet();
    }

    private final LocalServer server;
    private final State state;
    final Map<String, Call> calls = new ConcurrentHashMap<>();

    CallApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
        state.config.putIfAbsent("encoder", encoder());
    }

    void register() {
        server.on("/xchat.user/userApi/getCallInfo", this::callInfo);
        server.on("/xchat.message/messageApi/acceptCall", this::accept);
        server.on("/xchat.paycenter/payCenterApi/setFakeChargeInfo", this::fakeChargeInfo);
        final LocalServer.Endpoint matchCost = server.endpoint(COST_PATH);
        server.on(COST_PATH, r -> {
            if (parse(r.require("channel_id")) == null && matchCost != null) {
                return matchCost.handle(r);
            }
            return costByTime(r);
        });
    }

    /** A host that is not online and has a video on the wall answers with that clip. */
    private Object callInfo(Request r) throws ApiError {
        r.user();
        State.User target = state.users.get(r.getLong("to_user_id", -1));
        if (target == null) {
            throw new ApiError(ERR_NO_USER, "no such user");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean online = target.online();
        if (target.user_type == 1 && !online) {
            Map<String, Object> clip = target.wallVideo();
            if (clip != null) {
                answer.put("video_url", clip.get("file"));
                answer.put("delay_seconds", CLIP_DELAY_SECONDS);
            }
        }
        return answer;
    }

    /** The callee takes the call: it is on while the caller still waits and nobody took it yet. */
    private Object accept(Request r) throws ApiError {
        State.User me = r.user();
        String channel = r.require("channel_id");
        Call call = call(channel, r.getLong("to_user_id", -1), me.user_id);
        boolean active;
        synchronized (call) {
            call.video = r.getInt("is_video", 0) == 1;
            active = !call.ended && !call.accepted && System.currentTimeMillis() - call.created < WAIT_MS;
            if (active) {
                call.accepted = true;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("active", active);
        return answer;
    }

    /**
     * A minute of the call, paid by the caller (the session) for the call with to_user_id.
     * cost_type 1 is one of the call's free minutes: the first takes one of the caller's free calls,
     * and is refused (as a minute the caller cannot pay) when none is left. A retried random_key is
     * paid once.
     */
    private Object costByTime(Request r) throws ApiError {
        State.User payer = r.user();
        State.User callee = state.users.get(r.getLong("to_user_id", -1));
        if (callee == null) {
            throw new ApiError(ERR_NO_USER, "no such user");
        }
        Call call = call(r.require("channel_id"), payer.user_id, callee.user_id);
        boolean video = r.getInt("is_video", 0) == 1;
        PayApi.Wallet w = PayApi.of(server).wallet(payer.user_id);
        synchronized (call) {
            if (call.ended) {
                throw new ApiError(ERR_NO_CALL, "the call is over");
            }
            boolean paid = callee.user_type == 1 && payer.user_type != 1;
            int price = !paid ? 0 : video ? ChatApi.VIDEO_MINUTE_PRICE : ChatApi.VOICE_MINUTE_PRICE;
            if (price == 0) {
                throw new ApiError(ERR_NO_NEED_PAY, "this call is free");
            }
            if (r.getInt("cost_type", 0) == 1) {
                synchronized (w) {
                    if (!call.freeCall) {
                        if (w.freeVideoTimes <= 0) {
                            call.ended = true;
                            throw new ApiError(ERR_NO_DIAMOND, "No free call left, please recharge");
                        }
                        w.freeVideoTimes--;
                        call.freeCall = true;
                    }
                }
                throw new ApiError(ERR_NO_NEED_PAY, "free minute, no need to pay");
            }
            String key = r.get("random_key", String.valueOf(System.nanoTime()));
            if (call.paidKeys.add(key)) {
                synchronized (w) {
                    if (w.balance < price) {
                        call.paidKeys.remove(key);
                        call.ended = true;
                        throw new ApiError(ERR_NO_DIAMOND, "Not enough diamonds, please recharge");
                    }
                    w.balance -= price;
                }
                call.paidMinutes++;
                call.paid += price;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (w) {
            answer.put("diamond", w.balance);
        }
        return answer;
    }

    /** Marks the call's charge as simulated and answers the session's charge info for to_user_id. */
    private Object fakeChargeInfo(Request r) throws ApiError {
        State.User me = r.user();
        long other = r.getLong("to_user_id", -1);
        Call call = calls.get(r.require("channel_id"));
        if (call == null) {
            Call parsed = parse(r.require("channel_id"));
            if (parsed == null || !involves(parsed, me.user_id, other)) {
                throw new ApiError(ERR_NO_CALL, "no such call");
            }
            call = calls.computeIfAbsent(parsed.channel, c -> parsed);
        } else if (!involves(call, me.user_id, other)) {
            throw new ApiError(ERR_NO_CALL, "no such call");
        }
        synchronized (call) {
            call.fakeCharged = true;
        }
        return server.endpoint(CHARGE_INFO_PATH).handle(r);
    }

    private static boolean involves(Call call, long a, long b) {
        return (call.callerId == a && call.calleeId == b) || (call.callerId == b && call.calleeId == a);
    }

    /** The call on channel between callerId and calleeId (as the channel names them), kept from now on. */
    private Call call(String channel, long callerId, long calleeId) throws ApiError {
        Call parsed = parse(channel);
        if (parsed == null || parsed.callerId != callerId || parsed.calleeId != calleeId) {
            throw new ApiError(ERR_NO_CALL, "channel " + channel + " is not a call of these users");
        }
        return calls.computeIfAbsent(channel, c -> parsed);
    }

    /** "callerId_calleeId_millis" as a new Call, or null for any other channel name. */
    private static Call parse(String channel) {
        String[] parts = channel.split("_");
        if (parts.length != 3) {
            return null;
        }
        try {
            Call call = new Call();
            call.channel = channel;
            call.callerId = Long.parseLong(parts[0]);
            call.calleeId = Long.parseLong(parts[1]);
            call.created = Long.parseLong(parts[2]);
            return call;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The Agora audio profile / scenario (defaults) and a 640x360, 15 fps video. */
    private static Map<String, Object> encoder() {
        Map<String, Object> encoder = new LinkedHashMap<>();
        encoder.put("aprofile", 0);
        encoder.put("ascene", 0);
        encoder.put("width", 640);
        encoder.put("height", 360);
        encoder.put("fps", 15);
        encoder.put("bitrate", 0);
        return encoder;
    }
}
