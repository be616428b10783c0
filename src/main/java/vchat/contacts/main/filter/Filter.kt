package vchat.contacts.main.filter

import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.SPUtils
import com.kevin.core.utils.GsonUtil

/**
 * The newbie list's filter: gender (0 any, 1 male, 2 female), the age range and the countries
 * (country ids; empty for any country). Two filters are equal when all four match.
 */
data class Filter(
    var gender: Int = 0,
    var minAge: Int = 18,
    var maxAge: Int = 60,
    var countryCodes: MutableSet<Int> = HashSet()
)

/**
 * Kept in the app-wide preferences; the owner of the saved filter is stored separately under
 * KEY_FILTER_USER.
 */
private const val KEY_FILTER = "home_filter"
private const val KEY_FILTER_USER = "home_filter_user"

/**
 * Read once on first use; saveFilter only writes storage and leaves this value as it is.
 */
private val liveData: MutableLiveData<Filter> by lazy { MutableLiveData<Filter>(loadFilter()) }

/** The filter in use; the newbie list follows its changes. It starts with the saved filter. */
fun filterLiveData(): MutableLiveData<Filter> = liveData

/** The saved filter, or the default one when none is saved. */
fun loadFilter(): Filter {
    val json = SPUtils.getInstance().getString(KEY_FILTER, null)
    // No saved filter gives any gender, ages 18 to 60 and any country.
    return json?.let { GsonUtil.fromJson(it, Filter::class.java) } ?: Filter()
}

fun saveFilter(filter: Filter) {
    SPUtils.getInstance().put(KEY_FILTER, GsonUtil.toJson(filter))
}

/** The user the saved filter belongs to, 0 when none. */
fun filterUserId(): Long = SPUtils.getInstance().getLong(KEY_FILTER_USER, 0L)

fun saveFilterUserId(userId: Long) {
    SPUtils.getInstance().put(KEY_FILTER_USER, userId)
}
