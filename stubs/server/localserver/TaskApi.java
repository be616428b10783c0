/* Local back end (stand-in, see LocalServer): the daily check-in. */
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * The daily check-in (vchat.common.task): seven days of tasks, one a day. Coming back on a day
 * finishes that day's task; its reward is credited when it is claimed, once. A missed day, or a
 * finished week, starts again from day 1. Task fields are those of
 * vchat.common.entity.response.Task; status 0 not done, 1 finished (may be claimed), 2 claimed.
 */
class TaskApi {

    static final int ERR_TASK_CLAIMED = 7101;
    static final int ERR_TASK_UNFINISHED = 7102;

    static final int STATUS_OPEN = 0;
    static final int STATUS_FINISHED = 1;
    static final int STATUS_CLAIMED = 2;

    /** Reward types: diamonds, chat cards (not given here: no free messages), match cards. */
    static final int REWARD_DIAMOND = 1;
    static final int REWARD_MATCH_CARD = 3;

    private static final long DAY_SECONDS = 24 * 60 * 60;
    private static final int DAYS = 7;
    /** Day n's reward: {type, count}. */
    private static final int[][] DAY_REWARDS = {
            {REWARD_DIAMOND, 20}, {REWARD_MATCH_CARD, 1}, {REWARD_DIAMOND, 30}, {REWARD_MATCH_CARD, 2},
            {REWARD_DIAMOND, 50}, {REWARD_MATCH_CARD, 3}, {REWARD_DIAMOND, 100}};

    /** A user's progress: days claimed in the current week and the day of the last claim. */
    private static final class Progress {
        int claimedDays;
        long lastClaimDay = -1;
    }

    private final LocalServer server;
    private final Map<Long, Progress> progress = new ConcurrentHashMap<>();

    TaskApi(LocalServer server) {
        this.server = server;
    }

    void register() {
        server.on("/xchat/task/taskApi/GetCheckInTasks", r -> tasks(r.user()));
        server.on("/xchat/task/taskApi/ClaimTaskReward", this::claim);
    }

    private static long today() {
        return System.currentTimeMillis() / 1000 / DAY_SECONDS;
    }

    /** Days of the current week claimed before today: 0 after a missed day or a full week. */
    private static int claimedBefore(Progress p, long today) {
        if (p.lastClaimDay == today) {
            return p.claimedDays - 1;
        }
        if (p.lastClaimDay == today - 1 && p.claimedDays < DAYS) {
            return p.claimedDays;
        }
        return 0;
    }

    private Object tasks(State.User user) {
        Progress p = progress.computeIfAbsent(user.user_id, id -> new Progress());
        long today = today();
        List<Map<String, Object>> tasks = new ArrayList<>();
        synchronized (p) {
            int before = claimedBefore(p, today);
            boolean claimedToday = p.lastClaimDay == today;
            for (int day = 1; day <= DAYS; day++) {
                int status;
                if (day <= before) {
                    status = STATUS_CLAIMED;
                } else if (day == before + 1) {
                    status = claimedToday ? STATUS_CLAIMED : STATUS_FINISHED;
                } else {
                    status = STATUS_OPEN;
                }
                tasks.add(task(day, status, day == before + 1));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("title", "Daily check-in");
        answer.put("tasks", tasks);
        return answer;
    }

    private static String key(int day) {
        return "check_in_day_" + day;
    }

    private static Map<String, Object> task(int day, int status, boolean today) {
        int[] reward = DAY_REWARDS[day - 1];
        String name = reward[1] + (reward[0] == REWARD_DIAMOND ? " diamonds" : " match card" + (reward[1] == 1 ? "" : "s"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", reward[0]);
        r.put("value", reward[1]);
        r.put("title", name);
        r.put("title_checked", "Claimed");
        r.put("reward_title", name);
        r.put("icon", "");
        r.put("icon_checked", "");
        r.put("reward_icon", "");
        r.put("double_value", 0);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", day);
        t.put("index", day);
        t.put("key", key(day));
        t.put("title", "Day " + day);
        t.put("detail_title", "Check in on day " + day);
        t.put("status", status);
        t.put("today_status", today ? 1 : 0);
        t.put("current_count", status == STATUS_OPEN ? 0 : 1);
        t.put("finished_count", 1);
        t.put("reward_need_finished", 1);
        t.put("reward", r);
        return t;
    }

    /** Claims today's check-in (key); credits its reward to the wallet. */
    private Object claim(Request r) throws ApiError {
        State.User user = r.user();
        String key = r.require("key");
        Progress p = progress.computeIfAbsent(user.user_id, id -> new Progress());
        long today = today();
        int[] reward;
        synchronized (p) {
            int before = claimedBefore(p, today);
            int day = before + 1;
            if (!key.equals(key(day))) {
                throw new ApiError(ERR_TASK_UNFINISHED, "this task is not finished yet");
            }
            if (p.lastClaimDay == today) {
                throw new ApiError(ERR_TASK_CLAIMED, "today's reward was claimed already");
            }
            p.claimedDays = day;
            p.lastClaimDay = today;
            reward = DAY_REWARDS[day - 1];
        }
        PayApi.Wallet w = PayApi.of(server).wallet(user.user_id);
        synchronized (w) {
            if (reward[0] == REWARD_DIAMOND) {
                w.balance += reward[1];
            } else {
                w.freeMatchCount += reward[1];
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("key", key);
        answer.put("reward_type", reward[0]);
        answer.put("reward_count", reward[1]);
        return answer;
    }
}
