package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

/**
 * Voice message with a tips line ("VOICE_BY_TEXT"), shown with an accept button. It is a voice
 * message in every other respect; the tips text is the "tips" key of the JSON in extra.
 */
@Keep
@MessageTag(value = "VOICE_BY_TEXT", flag = 3)
public class ImAutoVoiceBean extends ImVoiceBean {

    public ImAutoVoiceBean(String voicePath, int duration, String extra) {
        super(voicePath, duration, extra);
    }

    /**
     * Decodes exactly like ImVoiceBean; only the VOICE_BY_TEXT tag tells the two apart.
     */
    public ImAutoVoiceBean(byte[] data) {
        super(data);
    }

    public static final Parcelable.Creator<ImAutoVoiceBean> CREATOR = new Parcelable.Creator<ImAutoVoiceBean>() {
        @Override
        public ImAutoVoiceBean createFromParcel(Parcel in) {
            // The parcel carries the encoded bytes, so the copy is decoded again as a voice
            // payload.
            return new ImAutoVoiceBean(in.createByteArray());
        }

        @Override
        public ImAutoVoiceBean[] newArray(int size) {
            return new ImAutoVoiceBean[size];
        }
    };
}
