/* Local back end (stand-in, see LocalServer): the users, sessions and settings in memory. */
package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Everything the server knows, kept in memory for the life of the process.
 */
public class State {

    /** A user counts as online this long after the last heartbeat. */
    static final long ONLINE_MS = 90_000;

    /** Page (from 1) of size items out of all; empty past the end. */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList(from, Math.min(from + size, all.size()));
    }

    /** A user as the server keeps it; field names are the wire names. */
    public static class User {
        boolean online() {
            return System.currentTimeMillis() - lastHeartbeat < ONLINE_MS;
        }

        /** The first video on the photo wall (its {type 1, thumbnail, file} entry), or null. */
        Map<String, Object> wallVideo() {
            for (Map<String, Object> item : background) {
                Object type = item.get("type");
                Object file = item.get("file");
                if (type instanceof Number && ((Number) type).intValue() == 1 && file instanceof String && !((String) file).isEmpty()) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The fields every user list sends (User / RecommendUser / AnchorResponse names); a user
         * with a video on the photo wall carries it as the recommended video.
         */
        Map<String, Object> listWire() {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("user_id", user_id);
            m.put("ry_id", ry_id);
            m.put("nick_id", nick_id);
            m.put("nickname", nickname);
            m.put("avatar", avatar);
            m.put("sex", sex);
            m.put("birthday", birthday);
            m.put("nation", nation);
            m.put("profile", profile);
            m.put("level", level);
            m.put("user_type", user_type);
            m.put("is_online", online() ? 1 : 0);
            Map<String, Object> video = wallVideo();
            if (video != null) {
                m.put("recommend_video", video.get("file"));
                m.put("recommend_video_first_frame", video.get("thumbnail"));
            }
            return m;
        }

        public long user_id;
        public String ry_id;
        public String nick_id;
        public String nickname = "";
        public String avatar = "";
        public int sex;
        public String birthday = "";
        public int nation;
        public String profile = "";
        public int level = 1;
        public int user_type;
        /** 1 for a host who runs night club rooms (ClubApi). */
        public int night_club_host;
        public int type;
        public List<Integer> user_interests = new ArrayList<>();
        /** 1 while the home tab offers the user the free-call lucky wheel. */
        public int is_show_gift_video = 1;
        /** The photo wall: {type (0 picture, 1 video), thumbnail, file} entries. */
        public List<Map<String, Object>> background = new ArrayList<>();
        /** Voice intros: {tag_id, sound, duration} entries. */
        public List<Map<String, Object>> user_chat_tags = new ArrayList<>();
        /** When the account was made, in seconds. */
        public long register_time = System.currentTimeMillis() / 1000;
        /** Paid messages the user may still send free (free_message=1), from the config's free_message_count. */
        public transient int freeMessages;
        public transient long lastHeartbeat;
        public transient String phone;
        public transient String thirdId;
    }

    private final AtomicLong nextUserId = new AtomicLong(100001);
    public final Map<Long, User> users = new ConcurrentHashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** The settings GetConfig hands out; tests may change them. */
    public final Map<String, Object> config = new ConcurrentHashMap<>(defaultConfig());
    /** Addresses of the diagnostic logs users uploaded. */
    public final List<String> monitorLogs = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Gifts given, oldest first: from and to are user ids, gift_id, name and icon describe the
     * gift, count how many. Whatever sends a gift adds it here; GetUserGiftStat sums it up.
     */
    public final List<Map<String, Object>> giftsSent = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Live rooms by their host's user id: room_id, price (diamonds a minute) and
     * video_stream_url. Whatever starts a live adds it here and removes it at the end.
     */
    public final Map<Long, Map<String, Object>> liveRooms = new ConcurrentHashMap<>();
    /** Viewer id to the ids they follow, and to the ids they blocked (ProfileApi). */
    public final Map<Long, Set<Long>> follows = new ConcurrentHashMap<>();
    public final Map<Long, Set<Long>> blocks = new ConcurrentHashMap<>();
    /** User id to the ids of their friends, kept on both sides (FriendApi). */
    public final Map<Long, Set<Long>> friends = new ConcurrentHashMap<>();
    /** Phone number to the last code sent to it. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    private static Map<String, Object> defaultConfig() {
        Map<String, Object> common = new java.util.HashMap<>();
        common.put("audioMinSecond", 1);
        common.put("audioMaxSecond", 60);
        common.put("rewardAdCountDown", 5);
        common.put("voice_list_update_time", 60);
        common.put("video_match_check_second", 10);
        common.put("new_bie_user_refresh_time", 300);
        common.put("getFreeRewardAdTimes", 3);
        Map<String, Object> config = new java.util.HashMap<>();
        config.put("common_config", common);
        // present: new users complete their profile after their first sign-in
        config.put("login", new java.util.HashMap<String, Object>());
        // The home header: key 1 the video match entry, key 3 the games entry, both with badges.
        List<Map<String, Object>> header = new ArrayList<>();
        for (int key : new int[]{1, 3}) {
            Map<String, Object> entry = new java.util.HashMap<>();
            entry.put("key", key);
            entry.put("badge_show", true);
            header.add(entry);
        }
        config.put("header_banner_setting", header);
        config.put("show_video_match_banner", true);
        config.put("free_message_count", 3);
        return config;
    }

    public User newUser() {
        User user = new User();
        user.user_id = nextUserId.getAndIncrement();
        user.ry_id = String.valueOf(user.user_id);
        user.nick_id = String.valueOf(user.user_id);
        user.freeMessages = ((Number) config.getOrDefault("free_message_count", 0)).intValue();
        users.put(user.user_id, user);
        return user;
    }

    public User userBySession(String token) {
        Long id = sessions.get(token);
        return id == null ? null : users.get(id);
    }

    /** Opens a session for the user and returns its token. */
    public String openSession(User user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.user_id);
        return token;
    }

    public User find(java.util.function.Predicate<User> test) {
        for (User user : users.values()) {
            if (test.test(user)) {
                return user;
            }
        }
        return null;
    }
}
