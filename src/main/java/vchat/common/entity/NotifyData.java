/*
 * A mutable holder of a tapped notification. Senders fill it through the no-argument constructor
 * and the setters, and writeToParcel flattens the seven fields in declaration order. CREATOR
 * rebuilds it through the Parcel constructor, which reads them back in that same order.
 */
package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a tapped notification carries to HellowMessageReceiver: which notification it was (ntfyId,
 * the key NotificationUtil groups by), its kind (type: 1 private message, 2 group message, 3
 * friend, 4 system notice with a route, 6 friend request to accept) and the user, conversation,
 * message or route to open.
 */
public class NotifyData implements Parcelable {

    private String ntfyId;
    private int type;
    private String rongyId;
    private long userId;
    private int messageType;
    private int messageId;
    private String route;

    /**
     * Fields a sender never sets keep Java defaults: 0 for the numbers and null for the strings. A
     * receiver sees those values for anything left unset, for example userId 0 on a notice that
     * only carries a route.
     */
    public NotifyData() {
    }

    /**
     * Each read must match writeToParcel in type and position: string, int, string, long, int,
     * int, string. A new field has to go in at the same spot on both sides, or every later value
     * is read into the wrong field.
     */
    protected NotifyData(Parcel in) {
        ntfyId = in.readString();
        type = in.readInt();
        rongyId = in.readString();
        userId = in.readLong();
        messageType = in.readInt();
        messageId = in.readInt();
        route = in.readString();
    }

    public String getNtfyId() {
        return ntfyId;
    }

    public void setNtfyId(String ntfyId) {
        this.ntfyId = ntfyId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRongyId() {
        return rongyId;
    }

    public void setRongyId(String rongyId) {
        this.rongyId = rongyId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ntfyId);
        dest.writeInt(type);
        dest.writeString(rongyId);
        dest.writeLong(userId);
        dest.writeInt(messageType);
        dest.writeInt(messageId);
        dest.writeString(route);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as 'null' and an empty
        // one as ''.
        return "NotifyData{ntfyId='" + ntfyId + "', type=" + type + ", rongyId='" + rongyId
                + "', userId=" + userId + ", messageType=" + messageType + ", messageId=" + messageId
                + ", route='" + route + "'}";
    }

    /**
     * Android looks this static field up by name when it rebuilds a NotifyData from a Parcel, for
     * example one carried as an Intent extra.
     */
    public static final Creator<NotifyData> CREATOR = new Creator<NotifyData>() {
        @Override
        public NotifyData createFromParcel(Parcel in) {
            return new NotifyData(in);
        }

        @Override
        public NotifyData[] newArray(int size) {
            return new NotifyData[size];
        }
    };
}
