/*
 * Declares a Retrofit POST whose target is the full URL passed to each call.
 */
package ad.elo.androidsdk.internal

import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Url

interface EventsApi {
    @POST
    suspend fun ping(@Url url: String): Response<Unit>
}
