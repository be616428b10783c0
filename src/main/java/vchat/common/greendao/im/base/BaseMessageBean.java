package vchat.common.greendao.im.base;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;

import vchat.common.greendao.user.UserBase;

/**
 * Base of the app's non-media message types. The payload is the JSON that encode() writes and the
 * subclass's byte[] constructor reads back; sendToContact is the peer the message is shown or sent
 * for and stays local (it is never encoded or parcelled).
 */
public abstract class BaseMessageBean extends MessageContent {

    /**
     * Not part of the payload: it is lost on any encode or parcel round trip and reads null again.
     */
    public UserBase sendToContact;

    public BaseMessageBean() {
    }

    @Override
    public int describeContents() {
        // The parcel holds only a byte array, with no file descriptors.
        return 0;
    }

    /**
     * Parcels the encoded payload; each subclass's CREATOR re-creates the bean from these bytes
     * through its byte[] constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }
}
