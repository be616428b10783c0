package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import vchat.common.entity.RecommendUser;

/**
 * Answer of recommend: one page of recommended users (empty past the last page).
 */
public class RecommendUserResponse {

    @SerializedName("list")
    private ArrayList<RecommendUser> list;

    /**
     * An empty list means past the last page; null if the list key is absent.
     */
    public ArrayList<RecommendUser> getList() {
        return list;
    }
}
