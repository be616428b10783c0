package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import vchat.common.entity.RecommendCategory;

/**
 * Answer of recommendTags: the tags the recommendation screen shows as tabs, in order.
 */
public class RecommendCategoryResponse {

    @SerializedName("list")
    private ArrayList<RecommendCategory> list;

    /**
     * The list as deserialized; null when the answer has no list key.
     */
    public ArrayList<RecommendCategory> getList() {
        return list;
    }
}
