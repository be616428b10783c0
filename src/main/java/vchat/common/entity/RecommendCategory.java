package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A tag the recommendation screen offers as a tab: the users of that tab are the ones carrying the
 * tag. Parcelable, so a tab's fragment gets it through its arguments.
 */
public class RecommendCategory implements Parcelable {

    /**
     * The SerializedName keys equal the field names, so a renamed field still reads the JSON keys
     * id and tag.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("tag")
    private String tag;

    public RecommendCategory(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    /**
     * Reads id then tag, as writeToParcel writes them. Keep the two orders in step, or the tab
     * gets a wrong id.
     */
    protected RecommendCategory(Parcel in) {
        id = in.readInt();
        tag = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecommendCategory> CREATOR = new Creator<RecommendCategory>() {
        @Override
        public RecommendCategory createFromParcel(Parcel in) {
            return new RecommendCategory(in);
        }

        @Override
        public RecommendCategory[] newArray(int size) {
            return new RecommendCategory[size];
        }
    };
}
