package vchat.common.webevent;

import androidx.fragment.app.FragmentActivity;

import com.kevin.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.web.event.Event;
import vchat.common.web.view.WebActivity;

/**
 * h5谷歌支付。参数为 JSON：productSn（Google 商品 id）、extraParam（服务器订单号）、num（商品 id）、
 * receiver（0 内购，1 订阅）、price、txn（商品名）；只有商品 id 的纯文本按内购处理。
 * 结果经 payCallBackMsg 回到页面。
 */
public class GooglePayEvent extends Event {
    @Override
    public String handleEvent(String params) {
        if (!isAlive()) {
            return null;
        }
        FragmentActivity activity = delegate.getActivity();
        if (!(activity instanceof WebActivity)) {
            return null;
        }
        String productSn;
        String extraParam = "";
        int num = 0;
        int receiver = 0;
        double price = 0;
        String txn = "";
        String value = params == null ? "" : params.trim();
        if (value.startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                productSn = jsonObject.getString("productSn");
                extraParam = jsonObject.optString("extraParam");
                num = jsonObject.optInt("num");
                receiver = jsonObject.optInt("receiver");
                price = jsonObject.optDouble("price", 0);
                txn = jsonObject.optString("txn");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            productSn = value;
        }
        LogUtil.debug("app_web", "GooglePayEvent productSn:" + productSn + " order:" + extraParam);
        ((WebActivity) activity).pay(productSn, extraParam, num, receiver, price, txn);
        return null;
    }
}
