package vchat.common.fcm;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.utils.LogUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Push registration. Firebase Cloud Messaging is a remote service that cannot be reached from here,
 * so no device token exists: the topics the user is subscribed to are kept, and token requests are
 * logged.
 */
public class FcmManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final FcmManager instance = new FcmManager();

    public static FcmManager getInstance() {
        return instance;
    }

    /** Replaces the subscribed topics; null unsubscribes from all. */
    public void subscribeTopics(List<String> topics) {
        // Copying into a set drops duplicate topics and their order. The stored set replaces the
        // previous one whole, so null stores an empty set.
        Set<String> set = topics == null ? new HashSet<>() : new HashSet<>(topics);
        SPUtils.getInstance("fcm").put("topics", set);
    }

    public void registerToken() {
        LogUtil.info("fcm", "register token: no push service");
    }

    public void refreshToken() {
        LogUtil.info("fcm", "refresh token: no push service");
    }
}
