/* Local back end (stand-in, see LocalServer): recommendations, swipe match, explore by country. */
package localserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Finding people: the recommendation tabs (one per interest of the config, users who picked it),
 * the swipe-match batches (a new batch of other users every round, the same batch within a round,
 * the top of the rank, the time-limited offer page for non-VIP users) and explore by country (the
 * countries that have users, and each country's users page by page). All lists are of the other
 * registered users, never the caller; a user is online while its heartbeats keep coming.
 */
class DiscoverApi {

    static final int RECOMMEND_PAGE_SIZE = 20;
    static final int EXPLORE_PAGE_SIZE = 20;
    static final int MATCH_BATCH_SIZE = 10;
    static final int RANK_SIZE = 3;
    /** A match round: a new batch every ROUND_SECONDS. */
    static final long ROUND_SECONDS = 30 * 60;
    /** 1-based page of the offer among a non-VIP user's match users. */
    static final int LURE_POSITION = 4;
    /** GetRecommendConfig category of the game center entrance. */
    static final int CATEGORY_GAME_CENTER = 2;
    /** A heartbeat comes every 30 s; a user is online while the last one is this recent. */

    private final LocalServer server;
    private final State state;

    DiscoverApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on("/xchat/common/commonApi/recommendTags", r -> recommendTags());
        server.on("/xchat/user/userApi/recommend", this::recommend);
        server.on("/xchat/user/userApi/GetRecommend", this::matchBatch);
        server.on("/xchat/user/userApi/GetRecommendConfig", r -> recommendConfig());
        server.on("/xchat/user/userApi/getNavTitleList", this::navTitles);
        server.on("/xchat/user/userApi/getNavInfoList", this::navUsers);
    }

    /** The interests of the config ("interests": [{id, name}]), as tabs {id, tag}. */
    private Object recommendTags() {
        List<Map<String, Object>> list = new ArrayList<>();
        Object interests = state.config.get("interests");
        if (interests instanceof List) {
            for (Object o : (List<?>) interests) {
                if (o instanceof Map) {
                    Map<?, ?> interest = (Map<?, ?>) o;
                    Map<String, Object> tag = new LinkedHashMap<>();
                    tag.put("id", ((Number) interest.get("id")).intValue());
                    tag.put("tag", interest.get("name"));
                    list.add(tag);
                }
            }
        }
        return listAnswer(list);
    }

    /** One page of the users who picked interest tag_id (every user without tag_id), newest first. */
    private Object recommend(Request r) throws ApiError {
        State.User me = r.user();
        int page = Math.max(r.getInt("page", 1), 1);
        String tag = r.get("tag_id", null);
        List<State.User> users = others(me);
        if (tag != null && !tag.isEmpty()) {
            int tagId;
            try {
                tagId = Integer.parseInt(tag);
            } catch (NumberFormatException e) {
                throw new ApiError(LocalServer.ERR_PARAM, "bad tag_id");
            }
            users.removeIf(u -> !u.user_interests.contains(tagId));
        }
        users.sort(Comparator.comparingLong((State.User u) -> u.user_id).reversed());
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.User u : State.page(users, page, RECOMMEND_PAGE_SIZE)) {
            list.add(wire(u));
        }
        return listAnswer(list);
    }

    /**
     * The caller's batch of this round: other users in an order drawn for the round and the caller,
     * so the batch stays the same until next_time (server seconds) and changes after it.
     */
    private Object matchBatch(Request r) throws ApiError {
        State.User me = r.user();
        long now = System.currentTimeMillis() / 1000;
        long round = now / ROUND_SECONDS;
        List<State.User> users = others(me);
        users.sort(Comparator.comparingLong(u -> u.user_id));
        Collections.shuffle(users, new Random(round * 31 + me.user_id));
        List<Map<String, Object>> batch = new ArrayList<>();
        for (State.User u : users.subList(0, Math.min(MATCH_BATCH_SIZE, users.size()))) {
            batch.add(wire(u));
        }
        List<State.User> ranked = others(me);
        ranked.sort(Comparator.comparingInt((State.User u) -> u.level).reversed().thenComparingLong(u -> u.user_id));
        List<Map<String, Object>> rank = new ArrayList<>();
        for (State.User u : ranked.subList(0, Math.min(RANK_SIZE, ranked.size()))) {
            rank.add(wire(u));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("users", batch);
        data.put("rank_users", rank);
        data.put("rank_url", h5("rankUrl"));
        data.put("cur_time", now);
        data.put("next_time", (round + 1) * ROUND_SECONDS);
        boolean lure = !isVip(me) && batch.size() >= LURE_POSITION;
        data.put("cover_user_position", lure ? LURE_POSITION : 0);
        return data;
    }

    /** The entrances of the match screen: the game center when the config has its page. */
    private Object recommendConfig() {
        List<Map<String, Object>> recommends = new ArrayList<>();
        String gameCenter = h5("gameCenter");
        if (gameCenter != null) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("category", CATEGORY_GAME_CENTER);
            entry.put("entrance", gameCenter);
            recommends.add(entry);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("recommends", recommends);
        return answer;
    }

    /** The countries of the other users, the one with most users first. */
    private Object navTitles(Request r) throws ApiError {
        State.User me = r.user();
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (State.User u : others(me)) {
            if (u.nation > 0) {
                counts.merge(u.nation, 1, Integer::sum);
            }
        }
        List<Integer> ids = new ArrayList<>(counts.keySet());
        ids.sort(Comparator.comparingInt((Integer id) -> counts.get(id)).reversed().thenComparingInt(id -> id));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("country_ids", ids);
        return answer;
    }

    /** One page of the users of country_id (0: of every country), online users first. */
    private Object navUsers(Request r) throws ApiError {
        State.User me = r.user();
        int countryId = r.getInt("country_id", 0);
        int page = Math.max(r.getInt("page", 1), 1);
        List<State.User> users = others(me);
        if (countryId != 0) {
            users.removeIf(u -> u.nation != countryId);
        }
        users.sort(Comparator.comparingInt((State.User u) -> u.online() ? 0 : 1).thenComparing(Comparator.comparingLong((State.User u) -> u.user_id).reversed()));
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.User u : State.page(users, page, EXPLORE_PAGE_SIZE)) {
            list.add(wire(u));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("online_users", list);
        answer.put("page", page);
        answer.put("has_next_page", users.size() > page * EXPLORE_PAGE_SIZE ? 1 : 0);
        return answer;
    }

    private List<State.User> others(State.User me) {
        List<State.User> users = new ArrayList<>();
        for (State.User u : state.users.values()) {
            if (u.user_id != me.user_id) {
                users.add(u);
            }
        }
        return users;
    }

    /** A user as the lists send it (RecommendUser / OnlineUsers field names). */
    private Map<String, Object> wire(State.User u) {
        Map<String, Object> m = u.listWire();
        m.put("type", u.type);
        m.put("user_interests", u.user_interests);
        m.put("is_vip", isVip(u) ? 1 : 0);
        m.put("video_charge_num", u.user_type == 1 ? MatchApi.HOST_MINUTE_PRICE : 0);
        return m;
    }

    private boolean isVip(State.User u) {
        PayApi pay = PayApi.of(server);
        return pay != null && pay.wallet(u.user_id).vipUntil > System.currentTimeMillis() / 1000;
    }

    /** A page address of the config's h5 section, or null. */
    private String h5(String page) {
        Object h5 = state.config.get("h5");
        if (h5 instanceof Map) {
            Object url = ((Map<?, ?>) h5).get(page);
            return url == null ? null : url.toString();
        }
        return null;
    }

    private static Map<String, Object> listAnswer(List<Map<String, Object>> list) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }
}
