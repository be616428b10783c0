package vchat.common.webevent;

import androidx.fragment.app.FragmentActivity;

import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.ad.interstitial.BaseWebAdActivity;
import vchat.common.entity.AdPosition;
import vchat.common.web.event.Event;

/**
 * h5 banner 广告：action 0 按页面给的位置（params: id、x、y、width、height、radius，单位 dp）打开，
 * action 1 关闭 adId 的 banner
 */
public class BannerAdEvent extends Event {
    @Override
    public String handleEvent(String param) {
        if (!isAlive()) {
            return null;
        }
        FragmentActivity activity = delegate.getActivity();
        if (!(activity instanceof BaseWebAdActivity)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(param);
            int action = jsonObject.getInt("action");
            if (action == 0) {
                AdPosition adPosition = GsonUtil.fromJson(jsonObject.getString("params"), AdPosition.class);
                if (adPosition != null) {
                    ((BaseWebAdActivity<?>) activity).openBanner(adPosition);
                }
            } else if (action == 1) {
                int adId = jsonObject.getInt("adId");
                ((BaseWebAdActivity<?>) activity).closeBanner(adId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            LogUtil.error("app_web", "bad banner params:" + param);
        }
        return null;
    }
}
