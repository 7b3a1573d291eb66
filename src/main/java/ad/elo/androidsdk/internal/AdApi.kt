/*
 * Declares the one POST call that sends an AdRequest as the body and returns the HTTP response
 * with an AdResponse.
 */
package ad.elo.androidsdk.internal

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface AdApi {
    @POST("ad/request")
    suspend fun requestAd(@Body request: AdRequest): Response<AdResponse>
}
