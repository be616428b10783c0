package vchat.common.greendao.im.base;

import android.net.Uri;
import android.os.Parcel;

import io.rong.message.MediaMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.user.UserBase;

/**
 * Base of the app's media message types (image, video, voice, gift). Besides the library's local
 * path and media URL it keeps uri, the file shown in the chat row (the picture, the video's cover,
 * the recorded voice). fakeId ties a message being sent to its placeholder row and, like
 * sendToContact, stays local.
 */
public abstract class BaseMediaMessageBean extends MediaMessageContent {

    public UserBase sendToContact;
    /**
     * Not in the payload: after decoding or parcelling it reads 0, and sendToContact reads null.
     */
    public int fakeId;
    public Uri uri;

    public BaseMediaMessageBean() {
    }

    /**
     * Writes uri, the local path, the media URL and the name under "uri", "localPath", "remoteUrl"
     * and "name"; unset values are left out.
     */
    protected void putMediaFields(JSONObject jsonObject) throws JSONException {
        // Each key is left out when unset, so readMediaFields leaves the value unset instead of
        // parsing the text "null".
        if (uri != null)
            jsonObject.put("uri", uri.toString());
        if (getLocalPath() != null)
            jsonObject.put("localPath", getLocalPath().toString());
        if (getMediaUrl() != null)
            jsonObject.put("remoteUrl", getMediaUrl().toString());
        if (getName() != null)
            jsonObject.put("name", getName());
    }

    /**
     * Counterpart of putMediaFields with the same four keys; an absent key leaves that value as it
     * was.
     */
    protected void readMediaFields(JSONObject jsonObject) {
        String value = ImJson.getString(jsonObject, "uri");
        if (value != null)
            uri = Uri.parse(value);
        value = ImJson.getString(jsonObject, "localPath");
        if (value != null)
            setLocalPath(Uri.parse(value));
        value = ImJson.getString(jsonObject, "remoteUrl");
        if (value != null)
            setMediaUrl(Uri.parse(value));
        value = ImJson.getString(jsonObject, "name");
        if (value != null)
            setName(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels the encoded payload (media fields included); each subclass's CREATOR re-creates the
     * bean through its byte[] constructor, so fakeId and sendToContact are not carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }
}
