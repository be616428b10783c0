package vchat.common.webevent;

import android.text.TextUtils;

import com.kevin.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.ad.had.HellowAdManager;
import vchat.common.ad.interstitial.InterstitialAdManager;
import vchat.common.web.event.Event;

/**
 * h5插屏广告处理：action 0 预加载，action 1 显示；结果回调页面 callback(adId, code)，
 * code "0" 已关闭，"1" 加载失败
 */
public class IntertitialAdEvent extends Event {
    @Override
    public String handleEvent(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            int adId = jsonObject.getInt("adId");
            int action = jsonObject.getInt("action");
            LogUtil.debug("app_web", "interstitial adId:" + adId + " action:" + action);
            if (action == 0) {
                if (isAlive()) {
                    InterstitialAdManager.getInstance().fillCache(delegate.getContext());
                }
            } else if (action == 1) {
                String callbackName = jsonObject.optString("callback");
                if (!isAlive()) {
                    return null;
                }
                HellowAdManager.getInstance().showAd(delegate.getActivity(), adId, new InterstitialAdManager.IInterstitialListener() {
                    @Override
                    public void onLoading(int pos) {
                    }

                    @Override
                    public void onLoadFailed(int pos) {
                        if (pos == adId) {
                            callPage(callbackName, adId, "1");
                        }
                    }

                    @Override
                    public void onReady(int pos) {
                        // An ad that finished loading while the page waited is shown now.
                        if (pos == adId) {
                            InterstitialAdManager.getInstance().showReadyAd(adId);
                        }
                    }

                    @Override
                    public void onClosed(int pos) {
                        if (pos == adId) {
                            callPage(callbackName, adId, "0");
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void callPage(String callbackName, int adId, String code) {
        if (isAlive() && !TextUtils.isEmpty(callbackName)) {
            callJsFunction(callbackName, adId + "", code);
        }
    }
}
