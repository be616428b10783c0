/*
 * Loads the country catalogue once and keeps it in memory for the life of the singleton. The data
 * comes from the AppStart endpoint or, when that request throws, from the bundled country.json
 * asset. buildCache turns the response into an id map plus hot, sorted, register, search and pay
 * lists. loadCache fills the cache on first use, and every public getter goes through it. Getters
 * hand out new collections, but the Country objects inside them are the shared cached ones.
 */
package vchat.common.manager

import android.util.SparseArray

import com.google.gson.annotations.SerializedName
import com.kevin.core.app.KlCore
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.ThreadChecker

class CountryManager private constructor() {
    companion object {
        private val instanceHolder =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CountryManager() }

        val instance: CountryManager
            get() = instanceHolder.value
    }

    /**
     * Null until the first successful load; once set it is never cleared, so the network is not
     * asked again.
     */
    private var cache: CountryListCache? = null

    /**
     * viewType is mutable and set by buildCache: 1 for hot entries, 2 for sorted ones.
     */
    data class Country(
        @SerializedName("id") val id: Int,
        @SerializedName("name") val name: String,
        @SerializedName("flag") val flag: String,
        @SerializedName("code") val code: String,
        @SerializedName("key") val key: String,
        var viewType: Int
    )

    /**
     * Every id list may be absent; a null list just leaves the matching cached list empty.
     */
    private data class Res(
        @SerializedName("country") var list: ArrayList<Country>,
        @SerializedName("register_country") var register_country: ArrayList<Int>?,
        @SerializedName("search_country") var search_country: ArrayList<Int>?,
        @SerializedName("pay_country") var pay_country: ArrayList<Int>?,
        @SerializedName("hot_register_nation") var hot_register_nation: ArrayList<Int>?,
        @SerializedName("sort_register_nation") var sort_register_nation: ArrayList<Int>?
    )

    /**
     * all maps id to Country; the other lists hold the same objects in the order of their id
     * lists.
     */
    private data class CountryListCache(
        val all: MutableMap<Int, Country>,
        val register: List<Country>,
        val search: List<Country>,
        val pay: List<Country>,
        val hot: List<Country>,
        val sort: List<Country>
    )



    val countryList: List<Country>
        @Deprecated(message = "三选一",
            replaceWith = ReplaceWith("getSearchCountryList() getPayCountryList() getRegisterCountryList{}")
        )
        @Synchronized
        get() {
            /**
             * Values come from a HashMap, so the returned list does not keep the server order.
             */
            val cache = loadCache()
            return ArrayList<Country>().apply {
                this.addAll(cache.all.values)
            }
        }

    val countryMap: Map<Int, Country>
        get() {
            val cache = loadCache()
            // A fresh map on each call, so callers may change it without touching the cache; the
            // Country values are still shared.
            return HashMap<Int, Country>().apply {
                this.putAll(cache.all)
            }
        }

    /**
     * Index 0 holds the hot countries, index 1 the sorted ones.
     */
    val countriesByType: SparseArray<List<Country>>
        get() = SparseArray<List<Country>>().apply {
            val cache = loadCache()
            val ids0 = ArrayList<Country>().apply {
                this.addAll(cache.hot)
            }
            val ids1 = ArrayList<Country>().apply {
                this.addAll(cache.sort)
            }
            this.put(0, ids0)
            this.put(1, ids1)
        }

    /**
     * 获取注册国家列表
     */
    val registerCountryList: List<Country>
        get() {
            val cache = loadCache()

            return ArrayList(cache.register)
        }


    val searchCountryList2: List<Country>
        get() {
            val cache = loadCache()
            return ArrayList(cache.search)
        }


    /**
     * Blocks the calling thread on the request; any exception thrown here makes loadCache use the
     * asset file instead.
     */
    @Synchronized
    private fun requestCountryList(): CountryListCache {
        ThreadChecker.check()
        val requestBuilder = RestClient.builder()
        requestBuilder.url("/xchat/common/commonApi/AppStart")

        val res = requestBuilder.build(Res::class.java).request()
        return buildCache(res)
    }

    @Synchronized
    private fun loadCache(): CountryListCache {
        var cache = this.cache
        if (null == cache) {
            // Any Exception from the request switches to the asset file; if the asset load also
            // throws, the exception leaves this method, cache stays null and the next call tries
            // both again.
            cache = try {
                requestCountryList()
            } catch (e: Exception) {
                loadCacheFromAssets()
            }
            this.cache = cache
        }

        return cache
    }

    private fun loadCacheFromAssets(): CountryListCache {
        ThreadChecker.check()

        val s = StringBuilder()
        KlCore.getApplicationContext().assets.open("country.json")
            .bufferedReader()
            .use {
                s.append(it.readText())
            }
        val res = GsonUtil.StringToObject(s.toString(), Res::class.java)

        return buildCache(res)
    }

    private fun buildCache(
            res: Res
    ): CountryListCache {
        val countries = res.list

        val payCountries = ArrayList<Country>()
        val registerCountries = ArrayList<Country>()
        val searchCountries = ArrayList<Country>()
        val hotCountries = ArrayList<Country>()
        val sortCountries = ArrayList<Country>()
        val countryMap = HashMap<Int, Country>()

        // If the country list repeats an id, the later entry wins in the map.
        for (country in countries) {
            countryMap[country.id] = country
        }
        // Ids with no matching country are skipped silently; an id repeated in an id list adds the
        // same country twice.
        res.pay_country?.forEach {
            val country = countryMap[it]
            country?.run {
                payCountries.add(country)
            }
        }
        res.register_country?.forEach {
            val country = countryMap[it]
            country?.run {
                registerCountries.add(country)
            }
        }
        res.search_country?.forEach {
            val country = countryMap[it]
            country?.run {
                searchCountries.add(country)
            }
        }
        // viewType is written on the shared Country, so an id in both the hot and sort lists ends
        // with viewType 2 because the sort loop runs last; e.g. id 7 in both is set to 1, then 2.
        res.hot_register_nation?.forEach {
            val country = countryMap[it]
            country?.run {
                country.viewType = 1
                hotCountries.add(country)
            }
        }
        res.sort_register_nation?.forEach {
            val country = countryMap[it]
            country?.run {
                country.viewType = 2
                sortCountries.add(country)
            }
        }

        return CountryListCache(
                countryMap,
                registerCountries,
                searchCountries,
                payCountries,
                hotCountries,
                sortCountries
        )
    }

}
