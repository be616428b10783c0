package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of getNavInfoList: one page of a country's users on the explore screen, the page number
 * the server served, and 1 in hasNextPage when a later page exists.
 */
public class RecommendUserBean {

    /**
     * Null when the page has no users.
     */
    @SerializedName("online_users")
    private List<OnlineUsers> onlineUsers;
    @SerializedName("page")
    private int page;
    /**
     * Readers compare this with 1; any other value means this is the last page.
     */
    @SerializedName("has_next_page")
    public int hasNextPage;

    public List<OnlineUsers> getOnlineUsers() {
        return onlineUsers;
    }

    public int getPage() {
        return page;
    }
}
