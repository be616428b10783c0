package vchat.common.entity.matchvideo;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of GetVideoMatchConfig: what a random video match costs (plain or with a sex filter),
 * how many free matches are left today, the tips shown while matching, the free-times offer
 * (reward count, ad odds, count-down) and the MCN billing timings in seconds.
 */
public class MatchConfig extends BaseResponse {

    private int matchCost;
    private int filterCose;
    private int leftMatchCounts;
    /**
     * Null when the answer has no tips.
     */
    private String[] matchingTips;
    /** 1 when the "get free times" offer may be shown. */
    private int isCanHalTime;
    /** Seconds of the free-times count-down. */
    private int halfCountDown;
    /**
     * The number of free matches the offer grants.
     */
    private int rewardFreeTimes;
    /** Chance (0-100) that the free-times offer plays a reward ad rather than an interstitial. */
    private int adProbability;
    /** Second of the match at which an MCN match is first charged. */
    private int mcnBillingBeginTime;
    /** Seconds of the MCN match count-down. */
    private int mcnCountDownTime;

    public int getMatchCost() {
        return matchCost;
    }

    /** Price of one match with a sex filter. */
    public int getFilterCose() {
        return filterCose;
    }

    public int getLeftMatchCounts() {
        return leftMatchCounts;
    }

    public String[] getMatchingTips() {
        return matchingTips;
    }

    /**
     * Compare with 1. Any other value, including 0 when absent, means the offer is hidden.
     */
    public int getIsCanHalTime() {
        return isCanHalTime;
    }

    public int getHalfCountDown() {
        return halfCountDown;
    }

    public int getRewardFreeTimes() {
        return rewardFreeTimes;
    }

    public int getAdProbability() {
        return adProbability;
    }

    public int getMcnBillingBeginTime() {
        return mcnBillingBeginTime;
    }

    public int getMcnCountDownTime() {
        return mcnCountDownTime;
    }
}
