/*
 * Holds a reward-count update as a list of per-module items nested under "data". The byte[]
 * constructor hands that JSON array to Gson through ImJson.getObject, using a TypeToken for
 * List<Item>. encode() writes the list back through ImJson.putObject, so Item's field names are
 * the nested wire keys. Parcelling sends encode()'s bytes and rebuilds the bean through the byte[]
 * constructor.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.reflect.TypeToken;

import io.rong.imlib.MessageTag;

import java.util.List;

import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Reward count update ("REWARD_COUNT_NTF"): one item per module, module_type 1 for newbie and 2
 * for nearby.
 */
@Keep
@MessageTag(value = "REWARD_COUNT_NTF", flag = 0)
public class ImRewardCountNtf extends BaseMessageBean {

    /**
     * This is null when "data" is missing, null or unreadable by Gson, so callers must check it
     * before iterating; encode() then leaves the key out.
     */
    private List<Item> data;

    public static class Item {
        /**
         * Gson fills these fields by name, so renaming either one stops it decoding; a missing key
         * leaves 0.
         */
        private int module_type;
        private int reward_count;

        public int getModule_type() {
            return module_type;
        }

        public int getReward_count() {
            return reward_count;
        }
    }

    public ImRewardCountNtf() {
    }

    public ImRewardCountNtf(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Item
        // objects instead of maps.
        this.data = ImJson.getObject(jsonObject, "data", new TypeToken<List<Item>>() {
        }.getType());
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        ImJson.putObject(jsonObject, "data", data);
        return ImJson.toBytes(jsonObject);
    }

    public List<Item> getData() {
        return data;
    }

    public void setData(List<Item> data) {
        this.data = data;
    }

    public static final Parcelable.Creator<ImRewardCountNtf> CREATOR = new Parcelable.Creator<ImRewardCountNtf>() {
        @Override
        public ImRewardCountNtf createFromParcel(Parcel in) {
            return new ImRewardCountNtf(in.createByteArray());
        }

        @Override
        public ImRewardCountNtf[] newArray(int size) {
            return new ImRewardCountNtf[size];
        }
    };
}
