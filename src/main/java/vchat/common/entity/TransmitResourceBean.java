package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import vchat.common.im.bean.DisplayMessage;

/**
 * What the forward screen (/contacts/search/transmit, extra "key_resource_bean") sends to the
 * chosen contacts: a chat message to forward, or a local resource such as a group's card.
 */
public class TransmitResourceBean implements Parcelable {

    /** A resource of the app itself rather than a message: the group whose card is shared. */
    public static class LocalResource implements Parcelable {
        /**
         * Written and read as one long, so the two Parcel methods must keep this single field in
         * step.
         */
        private final long groupId;

        public LocalResource(long groupId) {
            this.groupId = groupId;
        }

        protected LocalResource(Parcel in) {
            groupId = in.readLong();
        }

        public long getGroupId() {
            return groupId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(groupId);
        }

        public static final Creator<LocalResource> CREATOR = new Creator<LocalResource>() {
            @Override
            public LocalResource createFromParcel(Parcel in) {
                return new LocalResource(in);
            }

            @Override
            public LocalResource[] newArray(int size) {
                return new LocalResource[size];
            }
        };
    }

    private DisplayMessage message;
    private LocalResource resourceLocal;

    /**
     * Each constructor sets one of the two fields and leaves the other null, so only one getter
     * returns non-null.
     */
    public TransmitResourceBean(DisplayMessage message) {
        this.message = message;
    }

    public TransmitResourceBean(LocalResource resourceLocal) {
        this.resourceLocal = resourceLocal;
    }

    /**
     * Reads in the order writeToParcel writes: message, then resourceLocal. The null one comes
     * back as null, because writeParcelable writes a null marker for it.
     */
    protected TransmitResourceBean(Parcel in) {
        message = in.readParcelable(DisplayMessage.class.getClassLoader());
        resourceLocal = in.readParcelable(LocalResource.class.getClassLoader());
    }

    /** The message to forward; null for a local resource. */
    public DisplayMessage getMessage() {
        return message;
    }

    /** The local resource to share; null for a message. */
    public LocalResource getResourceLocal() {
        return resourceLocal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. Swapping it makes each value read
        // back as the wrong class.
        dest.writeParcelable(message, flags);
        dest.writeParcelable(resourceLocal, flags);
    }

    public static final Creator<TransmitResourceBean> CREATOR = new Creator<TransmitResourceBean>() {
        @Override
        public TransmitResourceBean createFromParcel(Parcel in) {
            return new TransmitResourceBean(in);
        }

        @Override
        public TransmitResourceBean[] newArray(int size) {
            return new TransmitResourceBean[size];
        }
    };
}
