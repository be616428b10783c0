package vchat.common.provider.message;

import io.rong.imlib.IRongCallback;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.room.ImRoomNtfBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;

/**
 * Room messages go to the room's chat room; join and leave are the room notices of those actions
 * (ROOM_NTF action 8 and 9) with the chosen greeting in extra as {"msg_type": n}. Video-call
 * messages are free ones (they cost nothing to send).
 */
public class MessageSenderProvider implements IMessageSenderProvider {

    private static final int ACTION_USER_JOINED = 8;
    private static final int ACTION_USER_LEFT = 9;

    @Override
    public void sendTextMessage(String chatRoomId, long roomId, RoomUser from, String content,
                                IRongCallback.ISendMessageCallback callback) {
        ImMessageUtily.getInstance().sendRoomText(from, chatRoomId, roomId, content, callback);
    }

    @Override
    public void sendJoinMessage(String chatRoomId, long roomId, RoomUser from, int joinMsgType,
                                IRongCallback.ISendMessageCallback callback) {
        sendRoomNotice(chatRoomId, roomId, from, ACTION_USER_JOINED, joinMsgType, callback);
    }

    @Override
    public void sendLeaveMessage(String chatRoomId, long roomId, RoomUser from, int leaveMsgType,
                                 IRongCallback.ISendMessageCallback callback) {
        sendRoomNotice(chatRoomId, roomId, from, ACTION_USER_LEFT, leaveMsgType, callback);
    }

    @Override
    public void sendTextMessage(int conversationType, String targetId, UserBase target, String text,
                                RongyunUtily.RongMessageCallback callback) {
        ImMessageUtily.getInstance().sendFreeTextMessage(conversationType, target, targetId, text, callback);
    }

    @Override
    public void sendEffect(String targetId, UserBase target, String imageUrl, String effectUrl) {
        ImMessageUtily.getInstance().sendFreeGift(DisplayConversationType.PRIVATE.getValue(), target,
                targetId, imageUrl, effectUrl, null);
    }

    private void sendRoomNotice(String chatRoomId, long roomId, RoomUser from, int action, int msgType,
                                IRongCallback.ISendMessageCallback callback) {
        ImRoomNtfBean bean = new ImRoomNtfBean();
        bean.setRoom_id(roomId);
        bean.setAction_type(action);
        bean.setAction_user(from);
        try {
            bean.setExtra(new JSONObject().put("msg_type", msgType).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        RongyunUtily.getInstance().sendChatRoomMessage(chatRoomId, bean, "", "", callback);
    }
}
