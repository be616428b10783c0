/*
 * Maps one online user JSON entry onto a UserBase subclass through Gson serialized names.
 * Constructor properties come from the payload, and the body adds mutable profile values. Equality
 * and hashing are hand-written over a chosen subset of fields plus UserBase's own comparison, with
 * the background array compared by its contents.
 */
package vchat.common.entity

import com.google.gson.annotations.SerializedName
import vchat.common.greendao.user.UserBase
import vchat.common.greendao.user.UserBg

/**
 * Since equals and hashCode are declared here, the data class does not generate them; copy,
 * toString and componentN are still generated.
 */
data class OnlineUsers(
    @SerializedName("country_code") val countryCode: String? = "",
    @SerializedName("nick_id") val nickId: String? = "",
    @SerializedName("birthday") val birthday: String? = "",
    @SerializedName("live_status") val liveStatus: Int,
    @SerializedName("is_online") val isOnline: Int,
    @SerializedName("nation") val nation: Int,
    @SerializedName("region") val region: Int,
    @SerializedName("identity") val identity: Int,
    @SerializedName("type") val type: Int,
    @SerializedName("video_charge_num") val videoChargeNum: Int,
    @SerializedName("background") val backgroundImg: Array<UserBg>?,
    @SerializedName("profile") val profile: String? = "",
    @SerializedName("profile_order") val profileOrder: String? = "",
    @SerializedName("recommend_video_first_frame") val recommendVideoFirstFrame: String? = "",
    @SerializedName("recommend_video") val recommendVideo: String? = ""
) : UserBase() {

    // Profile fields the explore pages hand on to RecommendUser; not part of equality.
    @SerializedName("global_id") var globalId: String? = null
    @SerializedName("telephone") var telephone: String? = null
    @SerializedName("remark") var remark: String? = null
    @SerializedName("remarked") var remarked: Int = 0
    @SerializedName("is_vip") var vip: Int = 0
    @SerializedName("level") var level: Int = 0

    // nickId, videoChargeNum and recommendVideoFirstFrame are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so a subclass instance never equals a plain
        // OnlineUsers.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as OnlineUsers

        if (countryCode != other.countryCode) return false
        if (birthday != other.birthday) return false
        if (liveStatus != other.liveStatus) return false
        if (isOnline != other.isOnline) return false
        if (nation != other.nation) return false
        if (region != other.region) return false
        if (identity != other.identity) return false
        if (type != other.type) return false
        // Arrays compare by reference with ==, so the contents are checked element by element; two
        // nulls count as equal, and one null against a non-null does not.
        if (backgroundImg != null) {
            if (other.backgroundImg == null) return false
            if (!backgroundImg.contentEquals(other.backgroundImg)) return false
        } else if (other.backgroundImg != null) return false
        if (profile != other.profile) return false
        if (profileOrder != other.profileOrder) return false
        if (recommendVideo != other.recommendVideo) return false

        return true
    }

    /**
     * Hashes exactly the fields that equals compares, so any change to that set of fields must be
     * made in both methods.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        // Each step is 31 times the running total plus the field's hash, with null counting as 0;
        // a super hash of 1 with null countryCode and birthday gives 31, then 961.
        result = 31 * result + (countryCode?.hashCode() ?: 0)
        result = 31 * result + (birthday?.hashCode() ?: 0)
        result = 31 * result + liveStatus
        result = 31 * result + isOnline
        result = 31 * result + nation
        result = 31 * result + region
        result = 31 * result + identity
        result = 31 * result + type
        // contentHashCode matches the contentEquals check above.
        result = 31 * result + (backgroundImg?.contentHashCode() ?: 0)
        result = 31 * result + (profile?.hashCode() ?: 0)
        result = 31 * result + (profileOrder?.hashCode() ?: 0)
        result = 31 * result + (recommendVideo?.hashCode() ?: 0)
        return result
    }
}
