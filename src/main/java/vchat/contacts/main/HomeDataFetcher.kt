package vchat.contacts.main

import android.location.Location
import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.GsonUtil
import vchat.common.greendao.user.User
import vchat.common.manager.VipManager
import vchat.common.mvp.StorageContext
import vchat.contacts.main.MainChildContract.Item
import vchat.contacts.main.MainChildContract.UserData
import vchat.contacts.main.filter.Filter
import java.util.Locale

/**
 * Loads the pages of the home lists from the server: the newbie list by the user's filter (load)
 * and the nearby list by location (fetch). It also tells whether the list is unlocked for the
 * user (VIP, or rewards for that list), and keeps the ids of the users last shown.
 */
internal class HomeDataFetcher {

    /** "newbie" or "nearby", after the first page was asked for. */
    private var key = ""

    /**
     * Gson target of both list requests; a missing list gives an empty page.
     */
    private class UserPage {
        var list: List<HomeUser>? = null
    }

    /**
     * Only the distance is added to the user.
     */
    private class HomeUser : User() {
        /** Kilometres from the caller; only the nearby list sends it. */
        @SerializedName("distance")
        var distance: Double? = null
    }

    /** One page (from 1) of the newbie list, with the filter's gender, ages and countries. */
    fun load(page: Int, filter: Filter, context: StorageContext): List<Item> {
        // Set before the request, so save and isUnlocked use the newbie keys even if the request
        // fails.
        key = "newbie"
        // Countries go as ids joined by commas in set order, e.g. {1, 44} gives "1,44".
        val res = RestClient.builder()
            .url("/xchat/user/userApi/GetNewbieList")
            .params("page", page)
            .params("sex", filter.gender)
            .params("min_age", filter.minAge)
            .params("max_age", filter.maxAge)
            .params("country_ids", filter.countryCodes.joinToString(","))
            .build(UserPage::class.java).execute()
        // Every row is item type 2; this list has no distance text.
        return res.list.orEmpty().map { Item(2, UserData(it, null)) }
    }

    /** One page (from 1) of the users nearest to location; no location gives an empty page. */
    fun fetch(page: Int, location: Location?, context: StorageContext): List<Item> {
        // Set before the location check, so an empty page still switches save and isUnlocked to
        // the nearby keys.
        key = "nearby"
        location ?: return emptyList()
        val res = RestClient.builder()
            .url("/xchat/user/userApi/GetNearbyList")
            .params("page", page)
            .params("latitude", location.latitude)
            .params("longitude", location.longitude)
            .build(UserPage::class.java).execute()
        return res.list.orEmpty().map {
            // Locale.US keeps the decimal point, e.g. 2.36 gives "2.4 km"; no distance gives no
            // text.
            Item(2, UserData(it, it.distance?.let { d -> String.format(Locale.US, "%.1f km", d) }))
        }
    }

    /** Keeps the ids of the users of the list, in order, in the user's storage. */
    fun save(items: List<Item>, context: StorageContext) {
        // Users without an id are left out.
        val ids = items.mapNotNull { it.userItem?.user?.userId }
        // One entry per list, e.g. home_list_nearby; each save replaces the last.
        context.storage.put("home_list_$key", GsonUtil.toJson(ids))
    }

    /** A VIP sees every list in full; others once the server rewarded them for this list. */
    fun isUnlocked(context: StorageContext): Boolean {
        if (VipManager.getInstance().getVipInfo()?.isVip == true) {
            return true
        }
        // The count is kept per list, e.g. reward_count_newbie, and any count above 0 unlocks;
        // before any load or fetch only a VIP is unlocked.
        return key.isNotEmpty() && context.storage.getInt("reward_count_$key", 0) > 0
    }
}
