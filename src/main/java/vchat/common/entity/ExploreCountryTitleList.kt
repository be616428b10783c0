/*
 * Holds the list of country ids read from the country_ids JSON key.
 */
package vchat.common.entity

import com.google.gson.annotations.SerializedName

data class ExploreCountryTitleList(

    @SerializedName("country_ids")
    val countryIds: List<Int>
)
