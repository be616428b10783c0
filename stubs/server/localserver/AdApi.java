/* Local back end (stand-in, see LocalServer): ad positions and reward-video rewards. */
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Ads: the ad positions the app may fill (GetAdConfig, vchat.common.entity.Ads with its AdItem
 * load list) and the rewards of watched reward videos (GetAdReward). A reward video's reward
 * depends on its position: 1 (gift panel) and 10 (home entry) give diamonds, as many videos a day
 * as common_config.getFreeRewardAdTimes says; 31 and 32 (the H5 reward pages) give free match
 * times and a VIP day. Each watched video (its tid) is rewarded once; past the day's limit the
 * claim is refused with ERR_REWARD_LIMIT, which the app checks (RewardAdHandle).
 *
 * The open-app ad goes out with the app config as open_ad. Its load list is empty by default, so
 * the launch shows no ad; setOpenAd(server, true) gives it an AppLovin unit.
 */
public class AdApi {

    static final int ERR_REWARD_LIMIT = 7001;
    static final int ERR_REWARD_USED = 7002;
    static final int ERR_NO_REWARD = 7003;

    /** AdItem.platform of the AppLovin units (mediated); the app's AppLovin SDK fills them. */
    static final int PLATFORM_APPLOVIN = 4;
    static final int OPEN_AD_ID = 55;

    private static final long DAY_SECONDS = 24 * 60 * 60;
    private static final long VIP_REWARD_SECONDS = DAY_SECONDS;

    /** What a reward position gives: kind, how much per video, videos a day (0: the config's). */
    private static final class Reward {
        final String kind;
        final int amount;
        final int dayLimit;

        Reward(String kind, int amount, int dayLimit) {
            this.kind = kind;
            this.amount = amount;
            this.dayLimit = dayLimit;
        }
    }

    private final LocalServer server;
    /** The ad positions GetAdConfig sends; tests may change them. */
    final List<Map<String, Object>> positions = new CopyOnWriteArrayList<>();
    private final Map<Integer, Reward> rewards = new LinkedHashMap<>();
    /** "userId:kind:day" to the rewarded videos of that day. */
    private final Map<String, Integer> rewardedToday = new ConcurrentHashMap<>();
    private final Set<String> usedTids = ConcurrentHashMap.newKeySet();

    AdApi(LocalServer server) {
        this.server = server;
        positions.add(position(1, "reward", "gift_free_diamonds"));
        positions.add(position(10, "reward", "home_free_diamonds"));
        positions.add(position(11, "banner", "ad_guide_banner"));
        positions.add(position(21, "reward", "match_count_down"));
        positions.add(position(31, "reward", "h5_match_times"));
        positions.add(position(32, "reward", "h5_vip_day"));
        positions.add(position(42, "interstitial", "match_count_down_interstitial"));
        positions.add(position(63, "interstitial", "vip_offer_close"));
        positions.add(position(65, "interstitial", "tab_ad"));
        positions.add(position(67, "interstitial", "match_interstitial"));
        // the newbie list's native ad: past one refresh a day, each refresh shows it as the second row
        Map<String, Object> newbie = position(59, "native", "newbie_native");
        newbie.put("newbie_refresh_time", 1);
        newbie.put("newbie_refresh_time_interval", 0);
        newbie.put("ad_position", 2);
        positions.add(newbie);
        rewards.put(1, new Reward("diamond", 20, 0));
        rewards.put(10, new Reward("diamond", 20, 0));
        rewards.put(31, new Reward("match_times", 1, 5));
        rewards.put(32, new Reward("vip", 1, 1));
    }

    void register() {
        server.on("/xchat/ad/adApi/GetAdConfig", r -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("list", new ArrayList<>(positions));
            return answer;
        });
        server.on("/xchat/ad/adApi/GetAdReward", this::reward);
        server.state.config.putIfAbsent("open_ad", openAd(false));
    }

    /**
     * Turns the open-app ad on (an AppLovin unit in its load list) or off (an empty list); its
     * rules (open_app_time, paiduser_enanble...) may be changed in the map returned.
     */
    public static Map<String, Object> setOpenAd(LocalServer server, boolean on) {
        Map<String, Object> ad = openAd(on);
        server.state.config.put("open_ad", ad);
        return ad;
    }

    private static Map<String, Object> openAd(boolean on) {
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("id", OPEN_AD_ID);
        ad.put("enable", on);
        List<Map<String, Object>> items = new ArrayList<>();
        if (on) {
            items.add(item("interstitial", "open_app"));
        }
        ad.put("ad_load_list", items);
        ad.put("ad_load_timeout", 3);
        ad.put("ad_cache_time", 3600);
        ad.put("open_app_time", 0);
        ad.put("new_enanble_time", 0);
        ad.put("paiduser_enanble", true);
        ad.put("enable_newbie_show", true);
        return ad;
    }

    private static Map<String, Object> position(int id, String type, String unit) {
        Map<String, Object> ads = new LinkedHashMap<>();
        ads.put("id", id);
        ads.put("enable", true);
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(item(type, unit));
        ads.put("ad_load_list", items);
        ads.put("ad_load_timeout", 10);
        ads.put("ad_refresh_interval", 0);
        ads.put("ad_cache_time", 0);
        return ads;
    }

    private static Map<String, Object> item(String type, String unit) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("platform", PLATFORM_APPLOVIN);
        item.put("ad_id", unit);
        item.put("placementId", unit);
        return item;
    }

    /** Credits the reward of the video tid watched at position from (GotRewardBean on the wire). */
    private Object reward(Request r) throws ApiError {
        State.User user = r.user();
        int from = r.getInt("from", -1);
        String tid = r.require("tid");
        Reward reward = rewards.get(from);
        if (reward == null || !enabled(from)) {
            throw new ApiError(ERR_NO_REWARD, "this video gives no reward");
        }
        int limit = reward.dayLimit > 0 ? reward.dayLimit : configuredDayLimit();
        long now = System.currentTimeMillis() / 1000;
        String dayKey = user.user_id + ":" + reward.kind + ":" + now / DAY_SECONDS;
        PayApi.Wallet w = PayApi.of(server).wallet(user.user_id);
        String message;
        synchronized (this) {
            if (usedTids.contains(tid)) {
                throw new ApiError(ERR_REWARD_USED, "this video was rewarded already");
            }
            int done = rewardedToday.getOrDefault(dayKey, 0);
            if (done >= limit) {
                throw new ApiError(ERR_REWARD_LIMIT, "No more free rewards today, come back tomorrow");
            }
            usedTids.add(tid);
            rewardedToday.put(dayKey, done + 1);
            synchronized (w) {
                switch (reward.kind) {
                    case "diamond":
                        w.balance += reward.amount;
                        message = "You got " + reward.amount + " diamonds";
                        break;
                    case "match_times":
                        w.freeMatchCount += reward.amount;
                        message = "You got " + reward.amount + " free match" + (reward.amount == 1 ? "" : "es");
                        break;
                    default:
                        w.vipUntil = Math.max(w.vipUntil, now) + reward.amount * VIP_REWARD_SECONDS;
                        message = "You got " + reward.amount + " day" + (reward.amount == 1 ? "" : "s") + " of VIP";
                        break;
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("show_url", "");
        answer.put("show_message", message);
        return answer;
    }

    private boolean enabled(int id) {
        for (Map<String, Object> ads : positions) {
            if (((Number) ads.get("id")).intValue() == id) {
                return Boolean.TRUE.equals(ads.get("enable"));
            }
        }
        return false;
    }

    /** The app offers common_config.getFreeRewardAdTimes free-diamond videos a day. */
    private int configuredDayLimit() {
        Object common = server.state.config.get("common_config");
        if (common instanceof Map) {
            Object times = ((Map<?, ?>) common).get("getFreeRewardAdTimes");
            if (times instanceof Number) {
                return ((Number) times).intValue();
            }
        }
        return 0;
    }
}
