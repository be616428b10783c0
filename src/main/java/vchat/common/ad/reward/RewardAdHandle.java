package vchat.common.ad.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.kevin.core.app.AppManager;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;

import org.greenrobot.eventbus.EventBus;

import vchat.common.ad.AdGuideActivity;
import vchat.common.ad.AdManager;
import vchat.common.ad.had.HellowAdManager;
import vchat.common.entity.GotRewardBean;
import vchat.common.event.Ad10CountChangeEvent;
import vchat.common.event.GetRewardEvent;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.DayCountManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.StorageProvider;
import vchat.common.widget.CommonToast;

/**
 * The free-diamond reward videos of the gift dialog (position 1) and the home entry (position
 * 10): a user may watch common_config.getFreeRewardAdTimes of them a day, and claims the reward of
 * each watched one from the server.
 */
public class RewardAdHandle {

    public static final int POSITION_GIFT = 1;
    public static final int POSITION_HOME = 10;
    private static final String KEY_WATCHED = "reward_ad_watched";
    /** GetAdReward: today's rewards of the position are used up. */
    public static final int ERR_REWARD_LIMIT = 7001;

    private static final RewardAdHandle instance = new RewardAdHandle();

    public static RewardAdHandle getInstance() {
        return instance;
    }

    /** Free-diamond videos left today. */
    public int getLeftAdTimes() {
        // For example, 5 allowed and 3 watched leaves 2. The max keeps a lowered config from
        // giving a negative count.
        int total = ConfigManager.getInstance().getConfig().commonConfig.getFreeRewardAdTimes;
        // One daily count under one key, shared by the gift and home positions.
        int watched = DayCountManager.getInstance().getCount(KEY_WATCHED, StorageProvider.getInstance().getStorageContext(null));
        return Math.max(0, total - watched);
    }

    /** Whether the home entry offers a video: its position is enabled and videos are left today. */
    public boolean isAdReady() {
        // Only the home position's setting is checked; the count left is shared with the gift
        // dialog.
        return getLeftAdTimes() > 0 && AdManager.getInstance().isAdEnabled(POSITION_HOME);
    }

    /** The gift dialog's video; as HellowAdManager.loadRewardAd, and onFailed when none is left today. */
    public boolean requestRewardAd(Context context, RewardAdManager.IRewardAd callback) {
        // Fails at once under the gift position, without asking for an ad.
        if (getLeftAdTimes() <= 0) {
            callback.onFailed(POSITION_GIFT);
            return false;
        }
        return HellowAdManager.getInstance().loadRewardAd(context, POSITION_GIFT, callback);
    }

    /** A video started playing at position; a free-diamond one counts against today's. */
    public void onAdOpened(int position) {
        // Videos at other positions do not use up free-diamond times.
        if (position != POSITION_GIFT && position != POSITION_HOME) {
            return;
        }
        // Counted on open, not on reward, so a video closed early still uses one up.
        DayCountManager.getInstance().increaseCount(KEY_WATCHED, StorageProvider.getInstance().getStorageContext(null));
        // Lets the entries refresh how many are left.
        EventBus.getDefault().post(new Ad10CountChangeEvent());
    }

    /**
     * Claims the reward of the watched video tid (the info of its close) that was opened from
     * position from, then shows what was granted in AdGuideActivity.
     */
    public void claimReward(final Context context, final int from, final String tid) {
        RxTools2Kt.exec(new IExec<GotRewardBean>() {
            @Override
            public GotRewardBean doInBackground() throws Exception {
                return RestClient.builder()
                        .url("/xchat/ad/adApi/GetAdReward")
                        .params("from", from)
                        .params("tid", tid)
                        .build(GotRewardBean.class)
                        .execute();
            }

            @Override
            public void onSuccess(GotRewardBean result) {
                EventBus.getDefault().post(new GetRewardEvent());
                // The asking context may be gone by the time the server answers. The activity in
                // front then starts the guide, or else the application context.
                Context starter = context;
                if (!(starter instanceof Activity) || ((Activity) starter).isFinishing()) {
                    Activity current = AppManager.getInstance().getCurrentActivity();
                    starter = current != null ? current : KlCore.getContext();
                }
                // left_ad_times is read after the claim, so it already excludes this video.
                Intent intent = new Intent(starter, AdGuideActivity.class)
                        .putExtra("ad_video_from", from)
                        .putExtra("got_reward", result)
                        .putExtra("left_ad_times", getLeftAdTimes())
                        .putExtra("ad_isshow_btn", true);
                // Starting an activity from a non-activity context needs a new task.
                if (!(starter instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                starter.startActivity(intent);
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                if (e.getCode() == ERR_REWARD_LIMIT && (from == POSITION_GIFT || from == POSITION_HOME)) {
                    // the server counted today's videos up to the limit (e.g. on another device):
                    // none is offered here any more today
                    StorageContext storage = StorageProvider.getInstance().getStorageContext(null);
                    // Each increment lowers what is left by one; for example, 2 left takes two
                    // rounds.
                    while (getLeftAdTimes() > 0) {
                        DayCountManager.getInstance().increaseCount(KEY_WATCHED, storage);
                    }
                    EventBus.getDefault().post(new Ad10CountChangeEvent());
                }
                // Every error, the limit included, is shown to the user.
                CommonToast.show(e.getMessage());
            }
        });
    }
}
