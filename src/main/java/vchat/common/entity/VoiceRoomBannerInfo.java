package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of GetVoiceBannerList: the game / gift-pack entries shown in the voice room.
 */
public class VoiceRoomBannerInfo {

    /**
     * Null when the answer has no banner_list; the getter does not replace it.
     */
    @SerializedName("banner_list")
    private List<VoiceRoomGameInfo> banner_list;

    public List<VoiceRoomGameInfo> getBanner_list() {
        return banner_list;
    }

    @Override
    public String toString() {
        return "VoiceRoomBannerInfo{banner_list=" + banner_list + "}";
    }

    /**
     * One entry: type 0 opens jump_address as H5, 1 opens the gift pack gift_id, 2 opens the local
     * H5 page local_path (falling back to jump_address); icon is its SVGA image.
     */
    public static class VoiceRoomGameInfo implements Serializable {

        @SerializedName("type")
        private int type;
        @SerializedName("icon")
        private String icon;
        @SerializedName("jump_address")
        private String jump_address;
        @SerializedName("local_path")
        private String local_path;
        /**
         * Meaningful for type 1 only, just as local_path is for type 2. It is 0 when the key is
         * absent.
         */
        @SerializedName("gift_id")
        private int gift_id;

        public int getType() {
            return type;
        }

        public String getIcon() {
            return icon;
        }

        public String getJump_address() {
            return jump_address;
        }

        public String getLocal_path() {
            return local_path;
        }

        public int getGift_id() {
            return gift_id;
        }

        @Override
        public String toString() {
            return "VoiceRoomGameInfo{type=" + type + ", icon=" + icon + ", jump_address=" + jump_address
                    + ", local_path=" + local_path + ", gift_id=" + gift_id + "}";
        }
    }
}
