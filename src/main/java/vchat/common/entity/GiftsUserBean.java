/*
 * Carries one gift recipient between Android components. The no-argument constructor and the
 * setters fill it, writeToParcel flattens the four fields, and CREATOR rebuilds an instance
 * through the Parcel constructor.
 */
package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A seated user who can receive a gift in the voice room gift panel: seat, user id, avatar and
 * name.
 */
public class GiftsUserBean implements Parcelable {

    private int seatId;
    private long userId;
    private String imageUrl;
    private String text;

    public GiftsUserBean() {
    }

    /**
     * Reads int, long, string, string, the order writeToParcel writes them. A Parcel holds no
     * field names, so changing the order on one side only would put each value in the wrong field.
     */
    protected GiftsUserBean(Parcel in) {
        seatId = in.readInt();
        userId = in.readLong();
        imageUrl = in.readString();
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seatId);
        dest.writeLong(userId);
        dest.writeString(imageUrl);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable machinery finds this static field by name to rebuild instances, and
     * RoomGiftsInfo hands it to createTypedArrayList to read its user list.
     */
    public static final Creator<GiftsUserBean> CREATOR = new Creator<GiftsUserBean>() {
        @Override
        public GiftsUserBean createFromParcel(Parcel in) {
            return new GiftsUserBean(in);
        }

        @Override
        public GiftsUserBean[] newArray(int size) {
            return new GiftsUserBean[size];
        }
    };

    public int getSeatId() {
        return seatId;
    }

    public void setSeatId(int seatId) {
        this.seatId = seatId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
