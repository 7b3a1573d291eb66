/*
 * Wraps a Retrofit and OkHttp stack for ad requests and tracking pings. Every request goes through
 * one shared interceptor that adds device headers. Moshi, OkHttp, Retrofit and the two API proxies
 * are built lazily, in that order of dependency, on first use. Thrown network failures are logged
 * and swallowed: requestAd yields null and pingUrl returns normally. close shuts down the OkHttp
 * dispatcher and evicts pooled connections.
 */
package ad.elo.androidsdk.internal

import android.os.Build
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

private const val TAG = "EloClient"

/**
 * Internal network client.
 */
internal open class EloClient(baseUrl: String) {

    private companion object {
        val headerInterceptor = Interceptor { chain ->
            val userAgent = System.getProperty("http.agent") ?: "EloAndroidSDK/2.0.0"
            val request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .header("Device-Name", Build.BRAND + " " + Build.MODEL)
                .header("System-Version", "Android ${Build.VERSION.RELEASE}")
                .build()
            chain.proceed(request)
        }
    }

    private val moshi: Moshi by lazy {
        // The lenient Double adapter is added first so its qualified handling takes precedence,
        // and the reflective Kotlin factory is appended last as the general fallback.
        Moshi.Builder()
            .add(LenientDoubleAdapter)
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    private val adApi: AdApi by lazy { retrofit.create(AdApi::class.java) }
    private val eventsApi: EventsApi by lazy { retrofit.create(EventsApi::class.java) }

    /**
     * Request an ad from the server.
     * Returns null when the response is not successful or the request fails.
     */
    open suspend fun requestAd(request: AdRequest): AdResponse? {
        return try {
            val response = adApi.requestAd(request)
            // A 2xx response can still carry a null body, which is also returned as null.
            if (response.isSuccessful) response.body()
            else {
                Log.e(TAG, "Ad request failed: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            // Any Exception from the call, such as an I/O or conversion error, is logged and
            // turned into null rather than thrown to the caller.
            Log.e(TAG, "Ad request error: ${e.message}")
            null
        }
    }

    /**
     * POST to a tracking URL. Non-2xx is not treated as an error.
     */
    open suspend fun pingUrl(url: String) {
        try {
            // The Response is discarded, so any HTTP status counts as done; only thrown exceptions
            // reach the warning log.
            eventsApi.ping(url)
        } catch (e: Exception) {
            Log.w(TAG, "Ping failed for $url: ${e.message}")
        }
    }

    fun close() {
        // Shutting down the executor stops new asynchronous calls, and evictAll closes idle pooled
        // connections.
        okHttpClient.dispatcher.executorService.shutdown()
        okHttpClient.connectionPool.evictAll()
    }
}
