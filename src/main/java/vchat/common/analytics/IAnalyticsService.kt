package vchat.common.analytics

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Posts a JSON event batch to an analytics endpoint.
 */
interface IAnalyticsService {
    @POST
    fun postJsonSync(@Url url: String, @HeaderMap headers: Map<String, String>, @Body params: String): Call<String>
}
