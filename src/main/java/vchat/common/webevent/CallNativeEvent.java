package vchat.common.webevent;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.picker.WebGalleryPickerActivity;
import vchat.common.web.event.Event;

/**
 * h5调用原生页面。参数为 JSON，action 取值：
 * "recordVoice"：选聊天标签并录语音介绍，结果经 10003 回到页面的 audioRecordCallback；
 * "pickMedia"：选图片或视频（res_type 0 图片 1 视频，from_type 1 直接拍摄），上传后经 10004
 * 回到页面的 mediaResSet。
 */
public class CallNativeEvent extends Event {
    @Override
    public String handleEvent(String params) {
        if (!isAlive()) {
            return null;
        }
        FragmentActivity activity = delegate.getActivity();
        try {
            JSONObject jsonObject = new JSONObject(params);
            String action = jsonObject.optString("action");
            if ("recordVoice".equals(action)) {
                ARouter.getInstance().build("/account/login/chatting_tag").navigation(activity, 10003);
            } else if ("pickMedia".equals(action)) {
                Intent intent = new Intent(activity, WebGalleryPickerActivity.class);
                intent.putExtra("res_type", jsonObject.optInt("res_type", 0));
                intent.putExtra("from_type", jsonObject.optInt("from_type", 0));
                activity.startActivityForResult(intent, 10004);
            } else {
                LogUtil.debug("app_web", "unknown native call:" + params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
