package vchat.common.webevent;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.web.event.Event;
import vchat.common.web.view.WebActivity;

/**
 * h5保存图片到相册；结果回调页面 callback({"code":0|1})
 */
public class SaveFileEvent extends Event {
    @Override
    public String handleEvent(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.getString("url");
            String callback = jsonObject.optString("callback");
            if (isAlive()) {
                FragmentActivity activity = delegate.getActivity();
                if (activity instanceof WebActivity) {
                    ((WebActivity) activity).saveImageWithPermission(url, callback);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
