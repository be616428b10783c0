/* Local back end (stand-in, see LocalServer): free match times. */
package localserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Free match times earned on the match screen by waiting out the free-times count-down (which a
 * watched ad halves). They go to the wallet's bought match times, which matches spend after the
 * free matches of the day.
 */
class MatchTimesApi {

    static final int ERR_VIP_FREE = 6030;
    static final int ERR_TOO_EARLY = 6031;

    /** As MatchApi's config sends them: the count-down in seconds and the times it earns. */
    static final int HALF_COUNT_DOWN = 30;
    static final int REWARD_FREE_TIMES = 1;

    private final LocalServer server;
    /** User id to the second of the last claim. */
    private final Map<Long, Long> lastClaim = new ConcurrentHashMap<>();

    MatchTimesApi(LocalServer server) {
        this.server = server;
    }

    void register() {
        server.on("/xchat/user/userApi/VideoMatchFreeTimes", this::claim);
    }

    /**
     * Credits the free times once per count-down: a claim comes at least half a count-down (the
     * shortest a count-down can run) after the previous one. VIPs match for free and get none.
     */
    private Object claim(Request r) throws ApiError {
        State.User user = r.user();
        PayApi.Wallet w = PayApi.of(server).wallet(user.user_id);
        long now = System.currentTimeMillis() / 1000;
        synchronized (w) {
            if (w.vipUntil > now) {
                throw new ApiError(ERR_VIP_FREE, "VIP matches are free already");
            }
            Long last = lastClaim.get(user.user_id);
            if (last != null && now - last < HALF_COUNT_DOWN / 2) {
                throw new ApiError(ERR_TOO_EARLY, "the count-down has not finished");
            }
            lastClaim.put(user.user_id, now);
            w.freeMatchCount += REWARD_FREE_TIMES;
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("reward_free_times", REWARD_FREE_TIMES);
            answer.put("free_match_count", w.freeMatchCount);
            return answer;
        }
    }
}
