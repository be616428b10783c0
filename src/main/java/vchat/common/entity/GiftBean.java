/*
 * Carries one gift between the server's JSON, matched by the SerializedName keys, and Parcels, so
 * a gift can pass between screens in an Intent or Bundle. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them; adding, removing or moving a field means
 * changing both, or every later field reads the wrong value.
 */
package vchat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One gift of the gift panels (GetGiftTools) and of night-club gift messages. Prices are in
 * diamonds; isEffect is 1 when effectUrl holds a full-screen effect; type 1 marks a gift pack;
 * isCombo is 1 when the voice room lets it be sent again and again in a row.
 */
public class GiftBean implements Parcelable {

    @SerializedName("id")
    private int id;
    /**
     * Gson fills this from gift_name whatever the field is called, so the annotation, not the
     * field name, must match the server.
     */
    @SerializedName("gift_name")
    private String gitfName;
    @SerializedName("gift_url")
    private String giftUrl;
    @SerializedName("gift_price")
    private int giftPrice;
    @SerializedName("is_effect")
    private int isEffect;
    @SerializedName("effect_url")
    private String effectUrl;
    @SerializedName("is_vip")
    private int isVip;
    @SerializedName("type")
    private int type;
    @SerializedName("is_combo")
    private int isCombo;

    /**
     * Gson uses this constructor to build a gift from JSON, and callers can also assemble one
     * through the setters.
     */
    public GiftBean() {
    }

    protected GiftBean(Parcel in) {
        id = in.readInt();
        gitfName = in.readString();
        giftUrl = in.readString();
        giftPrice = in.readInt();
        isEffect = in.readInt();
        effectUrl = in.readString();
        isVip = in.readInt();
        type = in.readInt();
        isCombo = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(gitfName);
        dest.writeString(giftUrl);
        dest.writeInt(giftPrice);
        dest.writeInt(isEffect);
        dest.writeString(effectUrl);
        dest.writeInt(isVip);
        dest.writeInt(type);
        dest.writeInt(isCombo);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only ints and strings, no file descriptors.
        return 0;
    }

    /**
     * Android looks up this field by name when it rebuilds a GiftBean from a Parcel.
     */
    public static final Creator<GiftBean> CREATOR = new Creator<GiftBean>() {
        @Override
        public GiftBean createFromParcel(Parcel in) {
            return new GiftBean(in);
        }

        @Override
        public GiftBean[] newArray(int size) {
            return new GiftBean[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGitfName() {
        return gitfName;
    }

    public void setGitfName(String gitfName) {
        this.gitfName = gitfName;
    }

    public String getGiftUrl() {
        return giftUrl;
    }

    public void setGiftUrl(String giftUrl) {
        this.giftUrl = giftUrl;
    }

    public int getGiftPrice() {
        return giftPrice;
    }

    public void setGiftPrice(int giftPrice) {
        this.giftPrice = giftPrice;
    }

    public int getIsEffect() {
        return isEffect;
    }

    public String getEffectUrl() {
        return effectUrl;
    }

    public void setEffectUrl(String effectUrl) {
        this.effectUrl = effectUrl;
    }

    /** 1 when only VIPs may send the gift. */
    public int isVip() {
        return isVip;
    }

    public int getType() {
        return type;
    }

    /**
     * Only exactly 1 counts; 0 or any other value reads as no combo.
     */
    public boolean isComboSupport() {
        return isCombo == 1;
    }
}
