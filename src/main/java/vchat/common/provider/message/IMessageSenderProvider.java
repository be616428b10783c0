package vchat.common.provider.message;

import io.rong.imlib.IRongCallback;

import vchat.common.entity.RoomUser;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.RongyunUtily;

/**
 * Sends the messages of a voice room (text, join and leave notices, in its chat room) and of a
 * video call (free text, free gift effect, to the other user).
 */
public interface IMessageSenderProvider {

    /**
     * chatRoomId is the RongCloud chat room that receives the message. roomId is the voice room
     * the message names. The overload below differs only in its first argument: an int picks the
     * conversation version.
     */
    void sendTextMessage(String chatRoomId, long roomId, RoomUser from, String content,
                         IRongCallback.ISendMessageCallback callback);

    /** The finger-guessing game: joinMsgType is the hand shown (0 to 2). */
    void sendJoinMessage(String chatRoomId, long roomId, RoomUser from, int joinMsgType,
                         IRongCallback.ISendMessageCallback callback);

    /** The dice game: leaveMsgType is the roll (0 to 5). */
    void sendLeaveMessage(String chatRoomId, long roomId, RoomUser from, int leaveMsgType,
                          IRongCallback.ISendMessageCallback callback);

    /** A free text to targetId in a conversation of the given type (Values.CONVERSATION_*). */
    void sendTextMessage(int conversationType, String targetId, UserBase target, String text,
                         RongyunUtily.RongMessageCallback callback);

    /** A free gift: its image and the effect the receiver plays, in a private conversation. */
    void sendEffect(String targetId, UserBase target, String imageUrl, String effectUrl);
}
