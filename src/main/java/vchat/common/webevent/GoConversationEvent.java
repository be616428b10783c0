package vchat.common.webevent;

import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.constant.Values;
import vchat.common.web.event.Event;

/**
 * h5跳转私聊会话；附带的 message 进入会话后作为文字消息发出
 */
public class GoConversationEvent extends Event {
    @Override
    public String handleEvent(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String ryId = jsonObject.optString("ryId");
            String message = jsonObject.optString("message");
            if (TextUtils.isEmpty(ryId) || !isAlive()) {
                return null;
            }
            Postcard postcard = ARouter.getInstance().build("/message/conversation/detail");
            postcard.withString("targetId", ryId);
            postcard.withInt("type", Values.CONVERSATION_PRIVATE);
            if (!TextUtils.isEmpty(message)) {
                postcard.withString("conversation_message", message);
            }
            postcard.navigation(delegate.getActivity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
