/* Local back end (stand-in, see LocalServer): the quick video match (hosts' clips). */
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * The "Hiyoo" quick video match: the day's list of hosts to show, each with a clip from her photo
 * wall (HiyooGetVideoList), and the host to ring when the user wants a real call
 * (HiyooGetVideoCallUser: a host online now). How many of the list a user may see a day comes
 * with the config (common_config hiyoo_new_video_match_free_count / _vip_count), and so does the
 * product offered when the user lacks the diamonds for the call (hiyoo_new_video_match_product_id).
 */
class InduceApi {

    /** No host is online to take the call. */
    static final int ERR_NO_HOST = 1301;

    private static final int FREE_COUNT = 3;
    private static final int VIP_COUNT = 10;
    /** 500 diamonds (PayApi). */
    private static final int PRODUCT_ID = 1002;

    private final LocalServer server;
    private final State state;
    private final Random random = new Random();
    private Map<Integer, String> countryNames;

    @SuppressWarnings("unchecked")
    InduceApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
        Object common = state.config.get("common_config");
        if (common instanceof Map) {
            Map<String, Object> config = (Map<String, Object>) common;
            config.putIfAbsent("hiyoo_new_video_match_free_count", FREE_COUNT);
            config.putIfAbsent("hiyoo_new_video_match_vip_count", VIP_COUNT);
            config.putIfAbsent("hiyoo_new_video_match_product_id", PRODUCT_ID);
        }
    }

    void register() {
        server.on("/xchat/user/userApi/HiyooGetVideoList", this::videoList);
        server.on("/xchat/user/userApi/HiyooGetVideoCallUser", this::videoCallUser);
    }

    /** The other hosts that have a video on their photo wall, in a new order each call. */
    private Object videoList(Request r) throws ApiError {
        State.User me = r.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.User u : state.users.values()) {
            Map<String, Object> clip = u.user_id == me.user_id || u.user_type != 1 ? null : u.wallVideo();
            if (clip != null) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("user_id", u.user_id);
                m.put("avatar", u.avatar);
                m.put("nickname", u.nickname);
                m.put("profile", u.profile);
                m.put("age", age(u));
                m.put("nation_name", countryName(u.nation));
                m.put("video_url", clip.get("file"));
                list.add(m);
            }
        }
        java.util.Collections.shuffle(list, random);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    /** A host online now, picked at random, as a user; refused when none is online. */
    private Object videoCallUser(Request r) throws ApiError {
        State.User me = r.user();
        List<State.User> hosts = new ArrayList<>();
        for (State.User u : state.users.values()) {
            if (u.user_id != me.user_id && u.user_type == 1
                    && u.online()) {
                hosts.add(u);
            }
        }
        if (hosts.isEmpty()) {
            throw new ApiError(ERR_NO_HOST, "no host is online now, please try again later");
        }
        State.User u = hosts.get(random.nextInt(hosts.size()));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.user_id);
        m.put("ry_id", u.ry_id);
        m.put("nickname", u.nickname);
        m.put("avatar", u.avatar);
        m.put("sex", u.sex);
        m.put("user_type", u.user_type);
        return m;
    }

    /** Age in years from the birthday (dd/MM/yyyy), 0 when it is not known. */
    private static int age(State.User u) {
        if (u.birthday == null || u.birthday.isEmpty()) {
            return 0;
        }
        try {
            Calendar birth = Calendar.getInstance();
            birth.setTime(new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).parse(u.birthday));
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

    /** The country's name from the country list the app ships (CommonApi serves the same). */
    private synchronized String countryName(int id) {
        if (countryNames == null) {
            countryNames = new HashMap<>();
            try {
                String json = new String(Files.readAllBytes(Paths.get("src/main/assets/country.json")), StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                for (JsonElement e : root.getAsJsonArray("country")) {
                    JsonObject c = e.getAsJsonObject();
                    countryNames.put(c.get("id").getAsInt(), c.get("name").getAsString());
                }
            } catch (IOException | RuntimeException e) {
                // No list: the names stay empty.
            }
        }
        return countryNames.getOrDefault(id, "");
    }
}
