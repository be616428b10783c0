package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The cover users of an offer, shown three to a page; flowPage is the page shown last, so the
 * next showing goes on from there.
 */
public class LureCover {

    /**
     * Starts empty, but a JSON null for cover_users replaces the list with null.
     */
    @SerializedName("cover_users")
    private List<LureCoverUsers> coverUsers = new ArrayList<>();
    @SerializedName("flow_page")
    private int flowPage;

    public List<LureCoverUsers> getCoverUsers() {
        return coverUsers;
    }

    public int getFlowPage() {
        return flowPage;
    }

    public void setFlowPage(int flowPage) {
        this.flowPage = flowPage;
    }
}
