package vchat.common.im;

import android.text.TextUtils;
import android.util.Log;

import com.kevin.core.app.KlCore;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.R;
import vchat.common.entity.response.UserInfo;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVoiceBean;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;

/**
 * The remote-push text and data sent along with an outgoing IM message. Only the kinds a user
 * would be notified of (text, image, voice, video, call, gift) get push text; for any other
 * content both are null, so no push is raised.
 */
public final class PushUtil {

    public enum PushMessageType {
        /** The sender took the message back. */
        RECALL
    }

    private PushUtil() {
    }

    /** Push text of a private message: what it holds (the text itself, or its kind). */
    public static String getPushContent(MessageContent content) {
        // Null for kinds that raise no push.
        return summary(content);
    }

    /** Push text of a group message: "[group] sender: " before what it holds. */
    public static String getGroupPushContent(MessageContent content, GroupChatInfo<?> group) {
        // A content kind without push text gives null here too, not just a sender prefix.
        String summary = summary(content);
        if (summary == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        if (group != null && !TextUtils.isEmpty(group.getDisplayName())) {
            text.append('[').append(group.getDisplayName()).append("] ");
        }
        // Group "G", sender "S" and text "hi" give "[G] S:hi", with no space after the colon.
        // Without a group name the result is "S:hi".
        return text.append(senderName()).append(':').append(summary).toString();
    }

    /** Push text of an action on a message already sent (a recall names the sender). */
    public static String getPushContentByType(MessageContent content, PushMessageType type) {
        if (type == PushMessageType.RECALL) {
            // A recall gets push text whatever the content is, even for kinds that otherwise raise
            // no push.
            return senderName() + " recalled a message";
        }
        // Any type other than RECALL falls back to the plain message text.
        return getPushContent(content);
    }

    /**
     * Push data: the sender (user_id, ry_id) and the message's wire type (object_name), so a tap
     * on the push can open the sender's conversation.
     */
    public static String getPushData(MessageContent content) {
        // Uses the same test as the push text, so data goes only with messages that raise a push.
        if (summary(content) == null) {
            return null;
        }
        // Expects a logged-in user.
        UserInfo me = UserManager.getInstance().getUser();
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", me.getUserId());
            data.put("ry_id", me.getRyId());
            // The wire type is the @MessageTag of the concrete content class. A class without the
            // annotation leaves object_name out.
            MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
            if (tag != null) {
                data.put("object_name", tag.value());
            }
        } catch (JSONException e) {
            // On a JSON error the data built so far is still returned.
            Log.e("PushUtil", "push data", e);
        }
        return data.toString();
    }

    private static String senderName() {
        // Expects a logged-in user. A null name becomes "", so the text still builds.
        String name = UserManager.getInstance().getUser().getShowNickname();
        return name == null ? "" : name;
    }

    private static String summary(MessageContent content) {
        if (content instanceof ImTextBean) {
            // A text message with null content gives null, so it raises no push.
            return ((ImTextBean) content).content;
        } else if (content instanceof ImCallMessageBean) {
            // Any call type other than CALL_VIDEO gets the voice call text.
            return string(((ImCallMessageBean) content).start_call_type == ImCallMessageBean.CallType.CALL_VIDEO
                    ? R.string.video_call_message : R.string.voice_call_message);
        } else if (content instanceof ImVoiceBean) {
            return string(R.string.voice_message);
        } else if (content instanceof ImImageBean) {
            return string(R.string.image_message);
        } else if (content instanceof ImVideoBean) {
            return string(R.string.video_message);
        } else if (content instanceof ImGiftBean) {
            return string(R.string.gift_message);
        }
        return null;
    }

    private static String string(int resId) {
        // Reads from the app context, so the text follows the app's current locale.
        return KlCore.getContext().getString(resId);
    }
}
