package vchat.common.greendao.user;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * One entry of a user's photo wall (the "background" list): an image (type 0) or a video (type 1).
 * For an image thumbnail and file are the same picture; for a video thumbnail is its cover.
 * Parcelable only, so it goes into an Intent extra without an overload clash.
 */
public class UserBg implements Parcelable {

    private int type;
    private String thumbnail;
    private String file;

    public UserBg(int type, String thumbnail, String file) {
        this.type = type;
        this.thumbnail = thumbnail;
        this.file = file;
    }

    protected UserBg(Parcel in) {
        // The read order must match writeToParcel exactly: type, thumbnail, file.
        type = in.readInt();
        thumbnail = in.readString();
        file = in.readString();
    }

    public int getType() {
        return type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFile() {
        return file;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor, or the fields are read into the
        // wrong places.
        dest.writeInt(type);
        dest.writeString(thumbnail);
        dest.writeString(file);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Creator<UserBg> CREATOR = new Creator<UserBg>() {
        @Override
        public UserBg createFromParcel(Parcel in) {
            return new UserBg(in);
        }

        @Override
        public UserBg[] newArray(int size) {
            return new UserBg[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserBg)) return false;
        UserBg other = (UserBg) o;
        // Compares by value over all three fields, and two nulls count as equal. hashCode uses the
        // same fields, so equal entries hash alike.
        return type == other.type && Objects.equals(thumbnail, other.thumbnail) && Objects.equals(file, other.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, thumbnail, file);
    }

    @NonNull
    @Override
    public String toString() {
        return "UserBg(type=" + type + ", thumbnail=" + thumbnail + ", file=" + file + ")";
    }
}
