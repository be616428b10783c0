package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;
import io.rong.message.RecallNotificationMessage;

/**
 * The app's form of the library's recall notice: the content a recalled message is shown with.
 * It stays a RecallNotificationMessage (the recall row reads it as one), under the same tag.
 */
@Keep
@MessageTag(value = "RC:RcNtf", flag = 1)
public class ImRecallNtfMessageBean extends RecallNotificationMessage {

    public ImRecallNtfMessageBean(String operatorId, long recallTime, String originalObjectName) {
        super(operatorId, recallTime, originalObjectName);
    }

    /**
     * The payload format is the library's own for "RC:RcNtf"; this type adds no fields to it.
     */
    public ImRecallNtfMessageBean(byte[] data) {
        super(data);
    }

    /**
     * Copies only the operator, recall time and original type name; no other state of message is
     * carried over.
     */
    public static ImRecallNtfMessageBean obain(RecallNotificationMessage message) {
        return new ImRecallNtfMessageBean(message.getOperatorId(), message.getRecallTime(), message.getOriginalObjectName());
    }

    public static final Parcelable.Creator<ImRecallNtfMessageBean> CREATOR = new Parcelable.Creator<ImRecallNtfMessageBean>() {
        @Override
        public ImRecallNtfMessageBean createFromParcel(Parcel in) {
            // Same order as RecallNotificationMessage.writeToParcel.
            return new ImRecallNtfMessageBean(in.readString(), in.readLong(), in.readString());
        }

        @Override
        public ImRecallNtfMessageBean[] newArray(int size) {
            return new ImRecallNtfMessageBean[size];
        }
    };
}
