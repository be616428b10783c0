package vchat.common.provider.message;

import io.rong.imlib.IRongCallback;

import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.room.ImDiceGameBean;
import vchat.common.greendao.im.room.ImFingerGuessingGameBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;

/**
 * Room messages go to the room's chat room. The room page sends its two chat games through join
 * and leave: join carries a finger-guessing hand (0 to 2), leave a dice roll (0 to 5), each as the
 * game's message with that result. Video-call messages are free ones (they cost nothing to send).
 */
public class MessageSenderProvider implements IMessageSenderProvider {

    @Override
    public void sendTextMessage(String chatRoomId, long roomId, RoomUser from, String content,
                                IRongCallback.ISendMessageCallback callback) {
        // Room text goes through ImMessageUtily.sendRoomText, not through the chat-room send that
        // the games use.
        ImMessageUtily.getInstance().sendRoomText(from, chatRoomId, roomId, content, callback);
    }

    @Override
    public void sendJoinMessage(String chatRoomId, long roomId, RoomUser from, int joinMsgType,
                                IRongCallback.ISendMessageCallback callback) {
        // The hand goes into result as given, so callers keep it within 0 to 2. It is sent as a
        // chat-room game message, not as a join notice.
        ImFingerGuessingGameBean bean = new ImFingerGuessingGameBean();
        bean.setRoom_id(roomId);
        bean.setFrom_user(from);
        bean.setResult(joinMsgType);
        RongyunUtily.getInstance().sendChatRoomMessage(chatRoomId, bean, "", "", callback);
    }

    @Override
    public void sendLeaveMessage(String chatRoomId, long roomId, RoomUser from, int leaveMsgType,
                                 IRongCallback.ISendMessageCallback callback) {
        // The roll goes into result as given, so callers keep it within 0 to 5.
        ImDiceGameBean bean = new ImDiceGameBean();
        bean.setRoom_id(roomId);
        bean.setFrom_user(from);
        bean.setResult(leaveMsgType);
        RongyunUtily.getInstance().sendChatRoomMessage(chatRoomId, bean, "", "", callback);
    }

    @Override
    public void sendTextMessage(int conversationType, String targetId, UserBase target, String text,
                                RongyunUtily.RongMessageCallback callback) {
        // The free path: unlike IMessageProvider.sendMessage, it uses sendFreeTextMessage and
        // passes the caller's callback on.
        ImMessageUtily.getInstance().sendFreeTextMessage(conversationType, target, targetId, text, callback);
    }

    @Override
    public void sendEffect(String targetId, UserBase target, String imageUrl, String effectUrl) {
        // Always a private conversation. With a null callback, the sender is not told whether the
        // gift went out.
        ImMessageUtily.getInstance().sendFreeGift(DisplayConversationType.PRIVATE.getValue(), target,
                targetId, imageUrl, effectUrl, null);
    }
}
