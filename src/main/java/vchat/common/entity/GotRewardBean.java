/*
 * Both fields have only getters, and the only constructor reads a Parcel. Within this code an
 * instance is therefore filled from a Parcel that writeToParcel wrote, reading the fields back in
 * the same order.
 */
package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the server granted for a watched reward video: an image of the reward and its text.
 */
public class GotRewardBean implements Parcelable {

    private String show_url;
    private String show_message;

    public String getShow_url() {
        return show_url;
    }

    public String getShow_message() {
        return show_message;
    }

    /**
     * Reads show_url and then show_message, the order writeToParcel writes them. A null string
     * written by writeString comes back as null.
     */
    protected GotRewardBean(Parcel in) {
        show_url = in.readString();
        show_message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(show_url);
        dest.writeString(show_message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GotRewardBean> CREATOR = new Creator<GotRewardBean>() {
        @Override
        public GotRewardBean createFromParcel(Parcel in) {
            return new GotRewardBean(in);
        }

        @Override
        public GotRewardBean[] newArray(int size) {
            return new GotRewardBean[size];
        }
    };
}
