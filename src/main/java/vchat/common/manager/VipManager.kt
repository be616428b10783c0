package vchat.common.manager

import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.RestClient
import com.kevin.core.http.net.exception.RestException
import com.kevin.core.utils.LogUtil
import org.greenrobot.eventbus.EventBus
import vchat.common.mvp.IExec
import vchat.common.mvp.LocaleException
import vchat.common.mvp.exec

/**
 * The logged-in user's VIP state and diamond balance, as last sent by the server. Every change
 * seen after the first load is posted as a [VipChangeEvent].
 */
class VipManager private constructor() {

    companion object {
        private val holder = VipManager()

        @JvmStatic
        fun getInstance(): VipManager = holder
    }

    /**
     * What the server says about the user's VIP and wallet.
     */
    data class VipInfo(
        /** End of the VIP (seconds); 0 when the user is not VIP. */
        @SerializedName("vip_time") val vipTime: Long = 0,
        /** VIP days left. */
        @SerializedName("vip_days") val vipDays: Int = 0,
        /** 1 when the VIP ends soon and the user is asked to renew. */
        @SerializedName("expire_state") val expireState: Int = 0,
        /** Diamonds. */
        @SerializedName("balance") val balance: Long = 0,
        /** Free video calls left (VIP bonus). */
        @SerializedName("free_video_times") val freeVideoTimes: Int = 0,
        /** Free random matches left today. */
        @SerializedName("free_match_count") val freeMatchCount: Int = 0,
        @SerializedName("match_session_id") val matchSessionId: Long = 0
    ) {
        /**
         * Any positive end time counts as VIP; it is not compared with the current time.
         */
        val isVip: Boolean
            get() = vipTime > 0
    }

    @Volatile
    private var vipInfo: VipInfo? = null

    /** The last info fetched, or null before the first fetch (and after a logout). */
    fun getVipInfo(): VipInfo? = vipInfo

    /** Blocking: fetches the info from the server and keeps it. */
    fun fetchVipInfo(): VipInfo {
        val info = RestClient.builder()
            .url("/xchat/paycenter/payCenterApi/GetVipInfo")
            .build(VipInfo::class.java)
            .execute()
        keep(info, false)
        return info
    }

    /** Fetches the info again in the background. */
    fun refresh() {
        exec(object : IExec<VipInfo> {
            override fun doInBackground(): VipInfo = fetchVipInfo()

            // The kept info and any event are already handled inside fetchVipInfo.
            override fun onSuccess(result: VipInfo) {}

            override fun onError(e: LocaleException) {
                LogUtil.warn("VipManager", "refresh failed: ${e.message}")
            }
        })
    }

    /**
     * Blocking: has the server check a Google Play purchase and credit it. A rejected purchase
     * throws with the server's code.
     */
    @Throws(LocaleException::class)
    fun verifyPurchase(orderId: String, originalJson: String, signature: String) {
        val info = try {
            RestClient.builder()
                .url("/xchat/paycenter/payCenterApi/VerifyPurchase")
                .params("order_id", orderId)
                .params("original_json", originalJson)
                .params("signature", signature)
                .build(VipInfo::class.java)
                .execute()
        } catch (e: RestException) {
            // Only RestException is turned into a LocaleException; other exceptions pass through
            // unchanged.
            throw LocaleException(e)
        }
        keep(info, true)
    }

    /** On logout: the next user starts with nothing kept. */
    fun reset() {
        // No event is posted here, and the next fetch counts as a first load.
        vipInfo = null
    }

    /**
     * A first load after start or logout is not a change, unless it follows a purchase. A longer
     * VIP counts as a VIP recharge, more diamonds as a diamond recharge.
     */
    @Synchronized
    private fun keep(info: VipInfo, purchase: Boolean) {
        // The read and the write happen under the lock, so two fetches finishing together are
        // compared one after the other.
        val old = vipInfo
        // The info is kept before the event is posted, so subscribers calling getVipInfo see the
        // new info.
        vipInfo = info
        // An equal info (data class equality over every field) posts nothing. The first load after
        // start or logout posts only when it comes from a purchase.
        if (info == old || (old == null && !purchase)) {
            return
        }
        // When nothing was kept, the info is compared against an empty VipInfo. A purchase with no
        // earlier load therefore reports any VIP time as a VIP recharge.
        val before = old ?: VipInfo()
        val state = when {
            // VIP time is checked first, so a purchase adding both VIP time and diamonds is
            // reported as a VIP recharge.
            info.vipTime > before.vipTime -> VipChangeEvent.STATE_VIP_RECHARGE
            info.balance > before.balance -> VipChangeEvent.STATE_DIAMOND_RECHARGE
            else -> VipChangeEvent.STATE_REFRESH
        }
        // For example, a VIP recharge that raises freeVideoTimes from 0 to 2 sets autoCall; a
        // plain refresh never does.
        val autoCall = state != VipChangeEvent.STATE_REFRESH
                && info.freeVideoTimes > before.freeVideoTimes
        EventBus.getDefault().post(VipChangeEvent(info, old, state, autoCall))
    }
}
