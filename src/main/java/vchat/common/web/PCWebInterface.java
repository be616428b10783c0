/*
 * Exposes native actions to page JavaScript through @JavascriptInterface methods. Most methods
 * wrap their arguments, often into a small JSON string, and pass them to dispatchEvent.
 * dispatchEvent looks up an Event by EventType name and runs it on the WebView's thread, using the
 * shared WebDelegate for the view, context and page URL. A few methods act directly instead: they
 * post an error-page event on EventBus, call AppManager.exitApp, open an external browser or call
 * FMUtil.exitRoomAndLogout. Two methods return strings to the page: an encrypted parameter wrapper
 * and an app and device info JSON.
 */
package vchat.common.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.appsflyer.AppsFlyerLib;
import com.inno.innosecure.InnoSecureUtils;
import com.kevin.core.app.AppManager;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.entity.response.UserInfo;
import vchat.common.event.ErrorPageEvent;
import vchat.common.manager.UserManager;
import vchat.common.util.ChannelUtil;
import vchat.common.util.DeviceInfoUtil;
import vchat.common.util.FMUtil;
import vchat.common.util.ParamsUtils;
import vchat.common.web.event.Event;
import vchat.common.web.event.EventManager;
import vchat.common.web.event.EventType;
import vchat.common.web.fragment.WebDelegate;

@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
public final class PCWebInterface {
    /**
     * Source of the WebView, context and page URL for every dispatched event; the instance holds
     * no other state.
     */
    private final WebDelegate webDelegate;

    private PCWebInterface(WebDelegate webDelegate) {
        this.webDelegate = webDelegate;
    }

    /**
     * The factory is the only way to build an instance, and each instance stays bound to the one
     * delegate it was given.
     */
    public static PCWebInterface create(WebDelegate webDelegate) {
        return new PCWebInterface(webDelegate);
    }

    /**
     * 事件分发
     * @param action
     * @param params
     */
    private void dispatchEvent(final String action, final String params) {
        // WebView calls @JavascriptInterface methods on a background thread, so posting to the
        // view moves event creation and execution onto the thread that owns the WebView; the
        // JavaScript call returns before the event runs.
        webDelegate.getWebView().post(new Runnable() {
            @Override
            public void run() {
                Event event = EventManager.getInstance().createEvent(action);
                // If EventManager yields no event for the action, nothing runs and no error
                // reaches the page.
                if (event != null) {
                    event.setDelegate(webDelegate);
                    event.setContext(webDelegate.getContext());
                    // The event gets the delegate and context first, then onExecute with the
                    // current page URL, then execute with the raw params string, which is null for
                    // the top bar and close calls.
                    event.onExecute(webDelegate.getUrl());
                    event.execute(params);
                }
            }
        });
    }

    @JavascriptInterface
    public void backUrl(String url) {
        dispatchEvent(EventType.BACK_URL.name(), url);
    }

    @JavascriptInterface
    public void jumpOffline() {
        // Runs on the bridge thread and reaches native screens only through the EventBus default
        // bus, not through dispatchEvent.
        ErrorPageEvent event = new ErrorPageEvent();
        EventBus.getDefault().post(event);
    }

    @JavascriptInterface
    public void callNative(String params) {
        dispatchEvent(EventType.CALLNATIVE.name(), params);
    }

    @JavascriptInterface
    public void getQuit() {
        AppManager.getInstance().exitApp();
    }

    @JavascriptInterface
    public void playMedia(String url) {
        LogUtil.log("robin_web", "视频地址：" + url);
        dispatchEvent(EventType.VIDEOPLAYER.name(), url);
    }

    @JavascriptInterface
    public void getGooglePay(String commodityId) {
        dispatchEvent(EventType.GOOGLEPAY.name(), commodityId);
    }

    @JavascriptInterface
    public void getCamera(String actionId) {
        LogUtil.log("robin_web", "道具id：" + actionId);
        dispatchEvent(EventType.RECORD.name(), actionId);
    }

    @JavascriptInterface
    public void showShareToast(String url) {
        dispatchEvent(EventType.SHARE.name(), url);
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        // Builds a browsable VIEW intent for the given URL and starts it from the delegate's
        // context at once on the bridge thread, without going through dispatchEvent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(uri);
        webDelegate.getContext().startActivity(intent);
    }

    /**
     * 预加载激励视频广告
     *
     */
    @JavascriptInterface
    public void preloadAd(int adId) {
        try {
            // Action 0 marks a preload request for REWARDAD; for example preloadAd(3) sends an
            // object with adId 3 and action 0.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adId", adId);
            jsonObject.put("action", 0);
            dispatchEvent(EventType.REWARDAD.name(), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取视频广告的奖励
     *
     */
    @JavascriptInterface
    public void openRewardAd(int adId, String data) {
        try {
            // Action 1 asks for the ad to be shown, and the page's data string is passed through
            // unchanged as callback.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adId", adId);
            jsonObject.put("action", 1);
            jsonObject.put("callback", data);
            dispatchEvent(EventType.REWARDAD.name(), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 打开插屏广告
     *
     */
    @JavascriptInterface
    public void openInterstitialAd(int adId, String data) {
        try {
            // Same payload as openRewardAd but routed to INTERSTITIALAD.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", 1);
            jsonObject.put("adId", adId);
            jsonObject.put("callback", data);
            dispatchEvent(EventType.INTERSTITIALAD.name(), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 预加载插屏广告
     *
     */
    @JavascriptInterface
    public void interstitialAdPreLoad(int adId) {
        try {
            // Preload counterpart of openInterstitialAd: action 0 and no callback.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", 0);
            jsonObject.put("adId", adId);
            dispatchEvent(EventType.INTERSTITIALAD.name(), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转聊天会话
     *
     * @param yxId 用户yxid
     */
    @JavascriptInterface
    public void gotoConversation(String yxId, String userInfo) {
        // The yxId argument is stored under the key ryId and the userInfo string under message.
        // The dispatch sits outside the try, so it still happens if a put fails, carrying whatever
        // keys were already added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ryId", yxId);
            jsonObject.put("message", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchEvent(EventType.GO_CONVERSATION.name(), jsonObject.toString());
    }

    @JavascriptInterface
    public void openBannerAd(String data) {
        try {
            // For BANNERAD, action 0 carries the page's data string as params, while closeBannerAd
            // sends action 1 with an adId instead.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", 0);
            jsonObject.put("params", data);
            dispatchEvent(EventType.BANNERAD.name(), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeBannerAd(int adId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", 1);
            jsonObject.put("adId", adId);
            dispatchEvent(EventType.BANNERAD.name(), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载图片
     *
     */
    @JavascriptInterface
    public void downLoadImage(String url, String data) {
        try {
            // SAVE_FILE gets action 1 with the image URL and the page's callback string.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", 1);
            jsonObject.put("url", url);
            jsonObject.put("callback", data);
            dispatchEvent(EventType.SAVE_FILE.name(), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 加密参数
     */
    @JavascriptInterface
    public String getcrypto(String param){
        // Encrypts param through InnoSecureUtils.secureSo with a fixed third argument, then
        // Base64-encodes the bytes with NO_WRAP so no line break lands inside the JSON string. The
        // result is wrapped as a params field. The Base64 alphabet has no quote or backslash, so
        // plain concatenation gives valid JSON.
        return "{\"params\":\""+Base64.encodeToString(InnoSecureUtils.secureSo(webDelegate.getContext(), param, "vchat.faceme"), Base64.NO_WRAP)+"\"}";
    }

    @JavascriptInterface
    public String getAppInfo() {
        // User fields are added only when UserManager returns a user; device and app fields are
        // added in every case. An exception stops filling at that key, and the partly filled
        // object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            UserInfo userInfo =  UserManager.getInstance().getUser();
            if (userInfo != null) {
                jsonObject.put("uid", userInfo.userId);
                jsonObject.put("avatar", userInfo.getThumbnailAvatar());
                jsonObject.put("nick_name", userInfo.nickname);
                jsonObject.put("token", userInfo.token);
                jsonObject.put("country_id", userInfo.nation);
                jsonObject.put("pay_type", userInfo.type);
            }
            jsonObject.put("version", DeviceInfoUtil.getVersionName(webDelegate.getContext()));
            jsonObject.put("os_version", String.valueOf(DeviceInfoUtil.getOsVersion()));
            jsonObject.put("device_code", DeviceInfoUtil.getDeviceCode(webDelegate.getContext()));
            jsonObject.put("channel", ChannelUtil.getChannel(webDelegate.getContext()));
            // platform is always the constant 1 from this side, and lan maps the app context's
            // configured locale through ParamsUtils.
            jsonObject.put("platform", 1);
            jsonObject.put("device_ip", NetUtil.getIpAddress(webDelegate.getContext()));
            jsonObject.put("network", NetUtil.getNetworkType(webDelegate.getContext()));
            jsonObject.put("device_brand", DeviceInfoUtil.getDeviceBrand());
            jsonObject.put("device_version", DeviceInfoUtil.getDeviceVersion());
            jsonObject.put("lan", ParamsUtils.getServerLanguageId(KlCore.getContext().getResources().getConfiguration().locale));
            jsonObject.put("appflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(webDelegate.getContext()));
            jsonObject.put("app_key", ChannelUtil.getAppKey(KlCore.getContext()));
            jsonObject.put("package_name", KlCore.getContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 显示顶部栏
     */
    @JavascriptInterface
    public void showTopBar() {
        // Passes null params, which the event's execute receives as is.
        dispatchEvent(EventType.SHOW_TOPBAR.name(), null);
    }

    /**
     * 隐藏顶部栏
     */
    @JavascriptInterface
    public void hideTopBar() {
        dispatchEvent(EventType.HIDE_TOPBAR.name(), null);
    }

    /**
     * 关闭Webview页面
     */
    @JavascriptInterface
    public void closeWebView() {
        dispatchEvent(EventType.FINSIH_PAGE.name(), null);
    }

    /**
     * 退出登录
     */
    @JavascriptInterface
    public void jumpLogin() {
        FMUtil.exitRoomAndLogout();
    }
}
