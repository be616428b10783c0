/* Local back end (stand-in, see LocalServer): the home tab's lists and the free-call wheel. */
package localserver;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * The home tab: the newbie list (other users, newest first, by the caller's filter of gender, age
 * and countries) and the nearby list (users whose location is known, nearest first; asking for it
 * records the caller's location), the hosts' header (hosts online first, with their interests as
 * skill tags), the free-call lucky wheel (a spin costs diamonds from the pay center's wallet and
 * may win free video calls), the host picked for a free call, the live-show hours and entry, and
 * the time-limited offer (cover users, the discounted product, online users to greet), and the
 * night club settings the home tab reads.
 */
class HomeApi {

    static final int PAGE_SIZE = 20;
    /** A heartbeat comes every 30 s; a user is online while the last one is this recent. */
    /** Diamonds one spin of the lucky wheel costs. */
    static final int DRAW_COST = 20;
    /** Free video calls won on each of the wheel's eight slots. */
    static final int[] WHEEL = {1, 0, 3, 0, 5, 0, 1, 0};
    /** drawFreeVideo's refusal when the wallet cannot pay a spin (the home tab checks it). */
    static final int ERR_DIAMONDS = 6024;
    /** 1-based place of the live-users entry in the newbie list. */
    static final int LIVE_ENTRY_POSITION = 3;
    static final int LIVE_ENTRY_SIZE = 3;
    static final int HEADER_SIZE = 10;
    /** The live shows run daily from this hour (server time) for LIVE_HOURS hours. */
    static final int LIVE_START_HOUR = 20;
    static final int LIVE_HOURS = 4;
    /** The offer sells the one-week VIP at its discounted price. */
    static final int OFFER_PRODUCT_ID = 8002;
    /** Night club defaults: diamonds a price stage costs, free seconds, the speed-up product. */
    static final long CLUB_PRICE_STAGE = 60;
    static final int CLUB_EXPERIENCE_SECONDS = 30;
    static final int CLUB_SPEEDUP_PRODUCT_ID = 8010;
    /** Cover users of an offer: three pages of three. */
    static final int OFFER_COVERS = 9;
    static final int OFFER_ONLINE_USERS = 5;
    static final String OFFER_GREETING = "Hi, nice to meet you!";

    private final LocalServer server;
    private final State state;
    private final SecureRandom random = new SecureRandom();
    /** User id to the last location the user sent: {latitude, longitude}. */
    private final Map<Long, double[]> locations = new ConcurrentHashMap<>();

    HomeApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on("/xchat/user/userApi/GetNewbieList", this::newbieList);
        server.on("/xchat/user/userApi/GetNearbyList", this::nearbyList);
        server.on("/xchat.paycenter/payCenterApi/drawFreeVideo", this::drawFreeVideo);
        server.on("/xchat.user/userApi/getFreeVideoMcn", this::freeVideoMcn);
        server.on("/xchat.user/userApi/GetHeaderMcnRec", this::headerMcnRec);
        server.on("/xchat/user/userApi/LiveConfig", this::liveConfig);
        server.on("/xchat/user/userApi/GetNewbieLiveUserEnterInfo", this::newbieLiveEntry);
        server.on("/xchat/user/userApi/GetTimeLimitedOffer", this::timeLimitedOffer);
        server.on("/xchat/user/userApi/GetNightClubConfig", this::nightClubConfig);
    }

    /** A page of the other users, newest first, that match sex (0 any), the ages and country_ids. */
    private Object newbieList(Request r) throws ApiError {
        State.User me = r.user();
        int page = Math.max(r.getInt("page", 1), 1);
        int sex = r.getInt("sex", 0);
        int minAge = r.getInt("min_age", 0);
        int maxAge = r.getInt("max_age", Integer.MAX_VALUE);
        Set<Integer> countries = new HashSet<>();
        for (String id : r.get("country_ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                try {
                    countries.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    throw new ApiError(LocalServer.ERR_PARAM, "bad country_ids");
                }
            }
        }
        List<State.User> users = others(me);
        users.removeIf(u -> sex != 0 && u.sex != sex);
        users.removeIf(u -> !countries.isEmpty() && !countries.contains(u.nation));
        users.removeIf(u -> {
            // A user whose age is not known is not held back by the age range.
            int age = age(u);
            return age > 0 && (age < minAge || age > maxAge);
        });
        users.sort(Comparator.comparingLong((State.User u) -> u.user_id).reversed());
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.User u : State.page(users, page, PAGE_SIZE)) {
            list.add(wire(u));
        }
        return listAnswer(list);
    }

    /** Records the caller's location; a page of the others with a known one, nearest first. */
    private Object nearbyList(Request r) throws ApiError {
        State.User me = r.user();
        int page = Math.max(r.getInt("page", 1), 1);
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(r.require("latitude"));
            lon = Double.parseDouble(r.require("longitude"));
        } catch (NumberFormatException e) {
            throw new ApiError(LocalServer.ERR_PARAM, "bad location");
        }
        locations.put(me.user_id, new double[]{lat, lon});
        Map<Long, Double> distances = new ConcurrentHashMap<>();
        List<State.User> users = others(me);
        users.removeIf(u -> !locations.containsKey(u.user_id));
        for (State.User u : users) {
            double[] at = locations.get(u.user_id);
            distances.put(u.user_id, distanceKm(lat, lon, at[0], at[1]));
        }
        users.sort(Comparator.comparingDouble((State.User u) -> distances.get(u.user_id)).thenComparingLong(u -> u.user_id));
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.User u : State.page(users, page, PAGE_SIZE)) {
            Map<String, Object> m = wire(u);
            m.put("distance", Math.round(distances.get(u.user_id) * 10) / 10.0);
            list.add(m);
        }
        return listAnswer(list);
    }

    /** One spin: takes DRAW_COST diamonds and adds the slot's free video calls to the wallet. */
    private Object drawFreeVideo(Request r) throws ApiError {
        State.User me = r.user();
        PayApi.Wallet wallet = PayApi.of(server).wallet(me.user_id);
        synchronized (wallet) {
            if (wallet.balance < DRAW_COST) {
                throw new ApiError(ERR_DIAMONDS, "Diamonds insufficient");
            }
            wallet.balance -= DRAW_COST;
            int index = random.nextInt(WHEEL.length);
            wallet.freeVideoTimes += WHEEL[index];
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("index", index);
            answer.put("win_free_video_times", WHEEL[index]);
            answer.put("free_video_times", wallet.freeVideoTimes);
            return answer;
        }
    }

    /** A host online now for a free video call (mcn_info), or no host when none is online. */
    private Object freeVideoMcn(Request r) throws ApiError {
        State.User me = r.user();
        List<State.User> hosts = others(me);
        hosts.removeIf(u -> u.user_type != 1 || !u.online());
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!hosts.isEmpty()) {
            answer.put("mcn_info", wire(hosts.get(random.nextInt(hosts.size()))));
        }
        return answer;
    }

    /** Hosts for the home header, online ones first; their interests serve as skill tags. */
    private Object headerMcnRec(Request r) throws ApiError {
        State.User me = r.user();
        List<State.User> hosts = others(me);
        hosts.removeIf(u -> u.user_type != 1);
        hosts.sort(Comparator.comparing((State.User u) -> !u.online()).thenComparingLong(u -> u.user_id));
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.User u : hosts.subList(0, Math.min(HEADER_SIZE, hosts.size()))) {
            Map<String, Object> m = wire(u);
            m.put("mcn_skill_tags", u.user_interests);
            list.add(m);
        }
        Map<String, String> tags = new LinkedHashMap<>();
        Object interests = state.config.get("interests");
        if (interests instanceof List) {
            for (Object o : (List<?>) interests) {
                if (o instanceof Map) {
                    Map<?, ?> interest = (Map<?, ?>) o;
                    tags.put(String.valueOf(((Number) interest.get("id")).intValue()), String.valueOf(interest.get("name")));
                }
            }
        }
        Map<String, Object> answer = listAnswer(list);
        answer.put("skill_tag_map", tags);
        return answer;
    }

    /** The start (epoch seconds) of today's live shows, or tomorrow's once today's are over. */
    private Object liveConfig(Request r) throws ApiError {
        r.user();
        long now = System.currentTimeMillis();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, LIVE_START_HOUR);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long end = start.getTimeInMillis() + LIVE_HOURS * 3_600_000L;
        // The shows end by midnight, so once today's are over the next ones are tomorrow's.
        if (now >= end) {
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
        long startMs = start.getTimeInMillis();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("start_time", startMs / 1000);
        answer.put("enable", now >= startMs && now < startMs + LIVE_HOURS * 3_600_000L);
        return answer;
    }

    /** The live-users entry of the newbie list: the hosts live now, and its list position. */
    private Object newbieLiveEntry(Request r) throws ApiError {
        State.User me = r.user();
        List<State.User> hosts = others(me);
        hosts.removeIf(u -> !state.liveRooms.containsKey(u.user_id));
        hosts.sort(Comparator.comparingLong(u -> u.user_id));
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.User u : hosts.subList(0, Math.min(LIVE_ENTRY_SIZE, hosts.size()))) {
            list.add(wire(u));
        }
        Map<String, Object> answer = listAnswer(list);
        answer.put("position", LIVE_ENTRY_POSITION);
        return answer;
    }

    /**
     * The offer for source (1 newbie list, 2 swipe match, 3 home): other users with a picture as
     * covers (their picture is the cover media), the discounted product, and the online users a
     * greeting may go to once it is bought.
     */
    private Object timeLimitedOffer(Request r) throws ApiError {
        State.User me = r.user();
        r.require("source");
        List<State.User> users = others(me);
        users.removeIf(u -> u.avatar == null || u.avatar.isEmpty());
        users.sort(Comparator.comparing((State.User u) -> !u.online()).thenComparingLong(u -> u.user_id));
        List<Map<String, Object>> covers = new ArrayList<>();
        for (State.User u : users.subList(0, Math.min(OFFER_COVERS, users.size()))) {
            Map<String, Object> cover = new LinkedHashMap<>();
            cover.put("user_id", u.user_id);
            cover.put("nickname", u.nickname);
            cover.put("avatar", u.avatar);
            cover.put("video_url", u.avatar);
            covers.add(cover);
        }
        List<Map<String, Object>> online = new ArrayList<>();
        for (State.User u : others(me)) {
            if (u.online() && online.size() < OFFER_ONLINE_USERS) {
                online.add(wire(u));
            }
        }
        Map<String, Object> cover = new LinkedHashMap<>();
        cover.put("cover_users", covers);
        cover.put("flow_page", 0);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("covers", cover);
        answer.put("product", PayApi.of(server).findProduct(OFFER_PRODUCT_ID));
        answer.put("recommend_users", online);
        answer.put("msg_content", OFFER_GREETING);
        return answer;
    }

    /** The night club settings: the config's "night_club" entries over the defaults. */
    private Object nightClubConfig(Request r) throws ApiError {
        r.user();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("price_stage", CLUB_PRICE_STAGE);
        answer.put("experience_duration", CLUB_EXPERIENCE_SECONDS);
        answer.put("speedup_product_id", CLUB_SPEEDUP_PRODUCT_ID);
        Object club = state.config.get("night_club");
        if (club instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) club).entrySet()) {
                answer.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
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

    /** Age in years from the birthday (dd/MM/yyyy), 0 when it is not known. */
    private static int age(State.User u) {
        if (u.birthday == null || u.birthday.isEmpty()) {
            return 0;
        }
        try {
            Calendar birth = Calendar.getInstance();
            birth.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(u.birthday));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return Math.max(age, 0);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A user as the home lists send it (User / AnchorResponse field names). */
    private Map<String, Object> wire(State.User u) {
        return u.listWire();
    }

    private static Map<String, Object> listAnswer(List<Map<String, Object>> list) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }
}
