package vchat.common.entity;

import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;

import java.util.List;

import vchat.common.greendao.user.UserBase;

/**
 * The time-limited offer ("lure") GetTimeLimitedOffer answers for a source: the cover videos of
 * users that are shown with it, the discounted product it sells, and the online users a greeting
 * may be sent to once the offer is taken.
 */
public class LureInfo extends BaseResponse {

    /**
     * Gson leaves covers and product null when the answer lacks them, so check both before showing
     * the offer.
     */
    private LureCover covers;
    private ProductInfo product;
    /**
     * May be null or empty, leaving no one to greet after a purchase.
     */
    @SerializedName("recommend_users")
    private List<OnlineUser> recommendUsers;
    /** The greeting sent to the online users picked after a purchase. */
    @SerializedName("msg_content")
    private String msgContent;

    public LureCover getCovers() {
        return covers;
    }

    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Returns the stored list itself, so changes to it change this response.
     */
    public List<OnlineUser> getRecommendUsers() {
        return recommendUsers;
    }

    public String getMsgContent() {
        return msgContent;
    }

    /** An online user offered in the list shown after the offer was bought. */
    public static class OnlineUser extends UserBase {
    }
}
