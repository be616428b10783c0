/*
 * Bundles a room id and its recipient list for passing through a Parcel. writeToParcel writes the
 * id and then the list, with each GiftsUserBean using its own writeToParcel. The Parcel
 * constructor reads them back in that order, rebuilding the users through GiftsUserBean.CREATOR.
 */
package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the voice room gift panel is opened with: the room and the seated users who can receive.
 */
public class RoomGiftsInfo implements Parcelable {

    private long roomId;
    /**
     * Starts empty, so an instance built with the no-argument constructor writes an empty list.
     * setUsers stores the given list itself, so later changes to that list show up here.
     */
    private List<GiftsUserBean> users = new ArrayList<>();

    public RoomGiftsInfo() {
    }

    protected RoomGiftsInfo(Parcel in) {
        roomId = in.readLong();
        users = in.createTypedArrayList(GiftsUserBean.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(roomId);
        dest.writeTypedList(users);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoomGiftsInfo> CREATOR = new Creator<RoomGiftsInfo>() {
        @Override
        public RoomGiftsInfo createFromParcel(Parcel in) {
            return new RoomGiftsInfo(in);
        }

        @Override
        public RoomGiftsInfo[] newArray(int size) {
            return new RoomGiftsInfo[size];
        }
    };

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public List<GiftsUserBean> getUsers() {
        return users;
    }

    public void setUsers(List<GiftsUserBean> users) {
        this.users = users;
    }
}
