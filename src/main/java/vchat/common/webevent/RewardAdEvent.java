/*
 * Handles an H5 reward-video request whose JSON param carries adId and action. Action 0 asks
 * RewardAdManager to fill ads, but only while the event is alive. Action 1 clears the interstitial
 * listener, loads the reward ad through HellowAdManager, and shows it once the matching id has
 * loaded. It then reports the outcome to the page's optional callback as adId plus a status
 * string. Malformed JSON is only printed, and null is returned in every case.
 */
package vchat.common.webevent;

import android.text.TextUtils;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.R;
import vchat.common.ad.had.HellowAdManager;
import vchat.common.ad.interstitial.InterstitialAdManager;
import vchat.common.ad.reward.RewardAdManager;
import vchat.common.web.event.Event;
import vchat.common.widget.CommonToast;

/**
 * h5激励视频广告处理
 */
public class RewardAdEvent extends Event {
    @Override
    public String handleEvent(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            // getInt throws JSONException when adId or action is missing or not numeric, which
            // skips all work below.
            int adId = jsonObject.getInt("adId");
            int action = jsonObject.getInt("action");
            LogUtil.debug("app_web", "adId:" + adId + " action:" + action);
            if (action == 0) {
                if (isAlive()) {
                    RewardAdManager.getInstance().fillAds(delegate.getContext());
                }
            } else if (action == 1) {
                String callback = null;
                // callback is optional; without it the ad still loads and shows, but the page is
                // never told the result.
                if (jsonObject.has("callback")) {
                    callback = jsonObject.getString("callback");
                }
                InterstitialAdManager.getInstance().setListener(null);
                // Copied into an effectively final local so the anonymous listener can read it.
                String callbackName = callback;
                HellowAdManager.getInstance().loadRewardAd(delegate.getActivity(), adId, new RewardAdManager.IRewardAd() {
                    @Override
                    public void onPrepared(int id) {
                    }

                    @Override
                    public void onLoaded(int id) {
                        // Load callbacks for other ids are ignored; only the requested adId is
                        // shown.
                        if (adId == id) {
                            RewardAdManager.getInstance().showAd(delegate.getActivity(), adId);
                        }
                    }

                    @Override
                    public void onClosed(boolean success, String msg, int id) {
                        LogUtil.debug("app_ad", "RewardAdEvent onGetRewardStatus success:" + (success ? "1" : "0") + " rewardId:" + msg);
                        if (isAlive() && !TextUtils.isEmpty(callbackName) && adId == id) {
                            // Status "0" when the ad closed with success and "2" when it closed
                            // without it; for example, adId 5 closing with success false calls
                            // callback("5", "2").
                            delegate.callJsFunctionWithArgs(callbackName, adId + "", success ? "0": "2");
                        }
                    }

                    @Override
                    public void onFailed(int id) {
                        LogUtil.debug("app_ad", "RewardAdEvent onFailed");
                        if (isAlive() && !TextUtils.isEmpty(callbackName) && adId == id) {
                            // Load failure reports status "1"; the toast below is shown even when
                            // the event is no longer alive or no callback was given.
                            delegate.callJsFunctionWithArgs(callbackName, adId + "", "1");
                        }
                        CommonToast.show(KlCore.getContext().getString(R.string.video_flied));
                    }

                    @Override
                    public void onTimeout(int id) {
                        LogUtil.debug("app_ad", "RewardAdEvent onLoadFailed");
                        if (isAlive() && !TextUtils.isEmpty(callbackName) && adId == id) {
                            // Timeout is reported exactly like a failure, with status "1" and the
                            // same toast.
                            delegate.callJsFunctionWithArgs(callbackName, adId + "", "1");
                        }
                        CommonToast.show(KlCore.getContext().getString(R.string.video_flied));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
