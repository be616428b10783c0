package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture or video of a media gallery: the picture (or the video's cover) url and, for a
 * video, the video url.
 */
public class MediaGalleryInfo implements Parcelable {
    private String thumbnail;
    private String videoUrl;

    /**
     * For a picture, pass a null or empty videoUrl; the thumbnail is then the picture itself.
     */
    public MediaGalleryInfo(String thumbnail, String videoUrl) {
        this.thumbnail = thumbnail;
        this.videoUrl = videoUrl;
    }

    /**
     * Reads thumbnail then video url, as writeToParcel writes them. Swapping the order on one side
     * puts a picture's url into videoUrl, and isVideo turns true.
     */
    protected MediaGalleryInfo(Parcel in) {
        thumbnail = in.readString();
        videoUrl = in.readString();
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /** A video when it has a video url; otherwise a picture. */
    public boolean isVideo() {
        // Null and empty are treated alike, so either one makes the entry a picture.
        return videoUrl != null && !videoUrl.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnail);
        dest.writeString(videoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaGalleryInfo> CREATOR = new Creator<MediaGalleryInfo>() {
        @Override
        public MediaGalleryInfo createFromParcel(Parcel in) {
            return new MediaGalleryInfo(in);
        }

        @Override
        public MediaGalleryInfo[] newArray(int size) {
            return new MediaGalleryInfo[size];
        }
    };
}
