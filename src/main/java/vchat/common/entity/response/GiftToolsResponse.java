package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import vchat.common.entity.GiftBean;

/**
 * Answer of GetGiftTools: the gifts of one panel type.
 */
public class GiftToolsResponse {

    @SerializedName("list")
    private ArrayList<GiftBean> list;

    /**
     * May be null when the answer has no list; returned as is.
     */
    public ArrayList<GiftBean> getList() {
        return list;
    }
}
