package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * What talking to one user costs the current user, from getChargeInfoAndDiamond (and
 * setFakeChargeInfo): the diamond balance, the per-message and per-minute call prices, whether
 * the user is VIP and how many free messages are left. Parcelable so it can ride in a Bundle; the
 * chat screens change diamond and freeMessageCount locally as messages and gifts are paid.
 */
public class ChargeInfo extends BaseResponse implements Parcelable {

    private long diamond;
    private long voice_charge_num;
    private long video_charge_num;
    private long normal_message_charge_num;
    private boolean vip;
    private int freeMessageCount;
    /** How many times a day the "become VIP" prompt may show in one chat. */
    private int day_max_display_vip;

    public ChargeInfo() {
    }

    /**
     * Reads fields in exactly writeToParcel's order; a new field must go in at the same place in
     * both.
     */
    protected ChargeInfo(Parcel in) {
        diamond = in.readLong();
        voice_charge_num = in.readLong();
        video_charge_num = in.readLong();
        normal_message_charge_num = in.readLong();
        // A boolean travels as one byte: 1 for true, 0 for false.
        vip = in.readByte() != 0;
        freeMessageCount = in.readInt();
        day_max_display_vip = in.readInt();
    }

    public long getDiamond() {
        return diamond;
    }

    public void setDiamond(long diamond) {
        this.diamond = diamond;
    }

    /** Diamonds per minute of a voice call. */
    public long getVoice_charge_num() {
        return voice_charge_num;
    }

    /** Diamonds per minute of a video call. */
    public long getVideo_charge_num() {
        return video_charge_num;
    }

    /** Diamonds per text message; 0 means chatting is free. */
    public long getNormal_message_charge_num() {
        return normal_message_charge_num;
    }

    public boolean isVip() {
        return vip;
    }

    public int getFreeMessageCount() {
        return freeMessageCount;
    }

    public void setFreeMessageCount(int freeMessageCount) {
        this.freeMessageCount = freeMessageCount;
    }

    public int getDay_max_display_vip() {
        return day_max_display_vip;
    }

    /**
     * Keep this in step with the Parcel constructor; a mismatch shifts every later field when read
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(diamond);
        dest.writeLong(voice_charge_num);
        dest.writeLong(video_charge_num);
        dest.writeLong(normal_message_charge_num);
        dest.writeByte((byte) (vip ? 1 : 0));
        dest.writeInt(freeMessageCount);
        dest.writeInt(day_max_display_vip);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<ChargeInfo> CREATOR = new Creator<ChargeInfo>() {
        @Override
        public ChargeInfo createFromParcel(Parcel in) {
            return new ChargeInfo(in);
        }

        @Override
        public ChargeInfo[] newArray(int size) {
            return new ChargeInfo[size];
        }
    };
}
