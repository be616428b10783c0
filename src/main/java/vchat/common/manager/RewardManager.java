package vchat.common.manager;

import org.greenrobot.eventbus.EventBus;

import vchat.common.mvp.StorageContext;

/**
 * Reward counts of the home lists ("newbie", "nearby"), as the server pushes them in IM reward
 * notices: each is kept in the user's storage and, when asked, announced with a CountEvent so the
 * list shows it.
 */
public class RewardManager {

    private static final String KEY_PREFIX = "reward_count_";
    private static final RewardManager instance = new RewardManager();

    public static RewardManager getInstance() {
        return instance;
    }

    public void updateRewardCount(String key, int count, StorageContext context, boolean notify) {
        // The count is stored before the event is posted, so a list reacting to it reads the new
        // value. For example, key "newbie" is stored under "reward_count_newbie".
        context.getStorage().put(KEY_PREFIX + key, count);
        if (notify) {
            // With notify false the count is only stored, and a list sees it the next time it
            // reads storage.
            EventBus.getDefault().post(new CountEvent(key));
        }
    }

    /** Posted when the reward count of the list named key changed. */
    public static class CountEvent {
        private final String key;

        public CountEvent(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
