/*
 * Holds a RongCloud message's fields, with the app's own direction and sent-status enums matched
 * to the library's by int value; an unknown int falls back to a default constant. obain and
 * transformToMessage convert through those int values in both directions, and a null library enum
 * stays null. userInfo and firstSendSuccess are set only by callers and never reach the library
 * message. Parcelling writes every field in a fixed order that the Parcel constructor reads back,
 * with -1 standing for a null enum, so the two methods must change together.
 */
package vchat.common.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RecallNotificationMessage;

import java.io.Serializable;

import vchat.common.greendao.im.ImRecallNtfMessageBean;
import vchat.common.greendao.im.MessageExtra;
import vchat.common.greendao.user.UserBase;

/**
 * The app's copy of a RongCloud Message, as the chat screens show it: the library's fields with
 * the app's enums, the parsed message extra and the user the row is drawn for. obain() copies a
 * Message in, transformToMessage() copies it back out for the library.
 */
public class DisplayMessage implements Parcelable {

    /**
     * Matched to the library's message direction by int value in obain and transformToMessage.
     */
    public enum DisplayMessageDirection {
        SEND(1), RECEIVE(2);

        private int value;

        DisplayMessageDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants in order; an int with no constant, such as 3, gives SEND, never
         * null.
         */
        public static DisplayMessageDirection setValue(int value) {
            for (DisplayMessageDirection direction : values()) {
                if (direction.value == value) {
                    return direction;
                }
            }
            return SEND;
        }
    }

    /**
     * Same values as the library's Message.SentStatus.
     */
    public enum DisplaySentStatus {
        SENDING(10), FAILED(20), SENT(30), READ(50);

        private int value;

        DisplaySentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * setValue(30) gives SENT; a value with no constant here, such as 40, falls through to
         * SENDING, never null.
         */
        public static DisplaySentStatus setValue(int value) {
            for (DisplaySentStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return SENDING;
        }
    }

    private DisplayConversation.DisplayConversationType conversationType;
    private String targetId;
    private int messageId;
    private DisplayMessageDirection messageDirection;
    private String senderUserId;
    /**
     * Starts as a flag-0 status so it is never null, because transformToMessage and writeToParcel
     * call getFlag on it without a check.
     */
    private Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
    private DisplaySentStatus sentStatus;
    private long receivedTime;
    private long sentTime;
    private long readTime;
    private String objectName;
    private MessageContent content;
    private String extra;
    /**
     * Parsed form of extra; when it is set it wins over extra in transformToMessage, so changes
     * made through setMessageExtra reach the library message.
     */
    private MessageExtra messageExtra;
    private String uId;
    /**
     * Filled only through setUserInfo; obain leaves it null and transformToMessage does not carry
     * it.
     */
    private UserBase userInfo;
    /**
     * Set only by callers; obain leaves it false, and of the conversions only the parcel carries
     * it.
     */
    private boolean firstSendSuccess;

    public DisplayMessage() {
    }

    /**
     * Copies every field of the library message. A recall notice from the library becomes an
     * ImRecallNtfMessageBean, and the stored extra is parsed into a MessageExtra when it is one.
     */
    public static DisplayMessage obain(Message message) {
        DisplayMessage displayMessage = new DisplayMessage();
        // A null library type leaves conversationType null here, and transformToMessage turns that
        // back into a null type.
        if (message.getConversationType() != null) {
            displayMessage.conversationType = DisplayConversation.DisplayConversationType.setValue(message.getConversationType().getValue());
        }
        displayMessage.targetId = message.getTargetId();
        displayMessage.messageId = message.getMessageId();
        if (message.getMessageDirection() != null) {
            displayMessage.messageDirection = DisplayMessageDirection.setValue(message.getMessageDirection().getValue());
        }
        displayMessage.senderUserId = message.getSenderUserId();
        // Copied into a new status object so that later flag changes on the library message don't
        // show here; a null status keeps the flag-0 default.
        if (message.getReceivedStatus() != null) {
            displayMessage.receivedStatus = new Message.ReceivedStatus(message.getReceivedStatus().getFlag());
        }
        if (message.getSentStatus() != null) {
            displayMessage.sentStatus = DisplaySentStatus.setValue(message.getSentStatus().getValue());
        }
        displayMessage.receivedTime = message.getReceivedTime();
        displayMessage.sentTime = message.getSentTime();
        displayMessage.readTime = message.getReadTime();
        displayMessage.objectName = message.getObjectName();
        MessageContent content = message.getContent();
        // Only a plain library recall notice is converted; content that is already the app's bean
        // is kept as it is, so copying a message again does not convert it twice.
        if (content instanceof RecallNotificationMessage && !(content instanceof ImRecallNtfMessageBean)) {
            content = ImRecallNtfMessageBean.obain((RecallNotificationMessage) content);
        }
        displayMessage.content = content;
        displayMessage.extra = message.getExtra();
        // The raw extra string is kept as well, because transformToMessage falls back to it when
        // messageExtra is null.
        displayMessage.messageExtra = MessageExtra.fromJson(message.getExtra());
        displayMessage.uId = message.getUId();
        return displayMessage;
    }

    /**
     * A library message with the same id, state and content; the extra is the current
     * MessageExtra's JSON, or the stored extra text when there is none.
     */
    public Message transformToMessage() {
        Conversation.ConversationType type = conversationType == null ? null : Conversation.ConversationType.setValue(conversationType.getValue());
        Message message = Message.obtain(targetId, type, content);
        message.setMessageId(messageId);
        if (messageDirection != null) {
            message.setMessageDirection(Message.MessageDirection.setValue(messageDirection.getValue()));
        }
        message.setSenderUserId(senderUserId);
        // A fresh status with the same flag, so the returned message and this object don't share
        // one.
        message.setReceivedStatus(new Message.ReceivedStatus(receivedStatus.getFlag()));
        if (sentStatus != null) {
            message.setSentStatus(Message.SentStatus.setValue(sentStatus.getValue()));
        }
        message.setReceivedTime(receivedTime);
        message.setSentTime(sentTime);
        message.setReadTime(readTime);
        message.setObjectName(objectName);
        // Example: after setMessageExtra(x) the library message gets x.toString(); with
        // messageExtra null it gets the raw extra read in obain.
        message.setExtra(messageExtra != null ? messageExtra.toString() : extra);
        message.setUId(uId);
        return message;
    }

    public DisplayConversation.DisplayConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getMessageId() {
        return messageId;
    }

    public DisplayMessageDirection getMessageDirection() {
        return messageDirection;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public Message.ReceivedStatus getReceivedStatus() {
        return receivedStatus;
    }

    public DisplaySentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(DisplaySentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public long getSentTime() {
        return sentTime;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public String getObjectName() {
        return objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public MessageExtra getMessageExtra() {
        return messageExtra;
    }

    public void setMessageExtra(MessageExtra messageExtra) {
        this.messageExtra = messageExtra;
    }

    public UserBase getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserBase userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isFirstSendSuccess() {
        return firstSendSuccess;
    }

    public void setFirstSendSuccess(boolean firstSendSuccess) {
        this.firstSendSuccess = firstSendSuccess;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Carries the message fields, the content (through its own CREATOR) and the user.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each enum is written as its int value, or -1 for null; the direction and sent-status
        // values are all positive, so -1 cannot collide with them.
        dest.writeInt(conversationType == null ? -1 : conversationType.getValue());
        dest.writeString(targetId);
        dest.writeInt(messageId);
        dest.writeInt(messageDirection == null ? -1 : messageDirection.getValue());
        dest.writeString(senderUserId);
        dest.writeInt(receivedStatus.getFlag());
        dest.writeInt(sentStatus == null ? -1 : sentStatus.getValue());
        dest.writeLong(receivedTime);
        dest.writeLong(sentTime);
        dest.writeLong(readTime);
        dest.writeString(objectName);
        // writeParcelable stores the content's class name before its data, so the reader can find
        // that class's CREATOR.
        dest.writeParcelable(content, flags);
        dest.writeString(extra);
        // Written as JSON text and parsed again with MessageExtra.fromJson on read, so the copy
        // gets its own MessageExtra object.
        dest.writeString(messageExtra == null ? null : messageExtra.toString());
        dest.writeString(uId);
        dest.writeByte(firstSendSuccess ? (byte) 1 : (byte) 0);
        // The user goes along only when it can be parcelled (Serializable or Parcelable).
        dest.writeValue(userInfo instanceof Serializable || userInfo instanceof Parcelable ? userInfo : null);
    }

    /**
     * Reads in exactly writeToParcel's order and types; one field out of step shifts every later
     * read.
     */
    protected DisplayMessage(Parcel in) {
        int value = in.readInt();
        conversationType = value == -1 ? null : DisplayConversation.DisplayConversationType.setValue(value);
        targetId = in.readString();
        messageId = in.readInt();
        value = in.readInt();
        messageDirection = value == -1 ? null : DisplayMessageDirection.setValue(value);
        senderUserId = in.readString();
        receivedStatus = new Message.ReceivedStatus(in.readInt());
        value = in.readInt();
        sentStatus = value == -1 ? null : DisplaySentStatus.setValue(value);
        receivedTime = in.readLong();
        sentTime = in.readLong();
        readTime = in.readLong();
        objectName = in.readString();
        // Uses this class's loader to load the content class named in the parcel.
        content = in.readParcelable(DisplayMessage.class.getClassLoader());
        extra = in.readString();
        messageExtra = MessageExtra.fromJson(in.readString());
        uId = in.readString();
        firstSendSuccess = in.readByte() != 0;
        // Gets null when the writer held a user that could not be parcelled; the cast expects
        // anything written here to be a UserBase.
        userInfo = (UserBase) in.readValue(DisplayMessage.class.getClassLoader());
    }

    /**
     * Android uses CREATOR to rebuild a DisplayMessage from a Parcel and to allocate arrays of
     * them.
     */
    public static final Parcelable.Creator<DisplayMessage> CREATOR = new Parcelable.Creator<DisplayMessage>() {
        @Override
        public DisplayMessage createFromParcel(Parcel in) {
            return new DisplayMessage(in);
        }

        @Override
        public DisplayMessage[] newArray(int size) {
            return new DisplayMessage[size];
        }
    };
}
