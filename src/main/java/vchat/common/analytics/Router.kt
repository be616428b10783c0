package vchat.common.analytics

import com.kevin.core.http.net.RestClient
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Makes HTTP services from their interfaces, against the app's back end.
 */
object Router {
    @JvmStatic
    fun <T> getService(service: Class<T>): T {
        // Retrofit rejects a base URL that does not end in "/"; trimming first leaves exactly one,
        // e.g. "a/b//" gives "a/b/".
        return Retrofit.Builder()
                .baseUrl(RestClient.getBaseUrl().trimEnd('/') + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(service)
    }
}
