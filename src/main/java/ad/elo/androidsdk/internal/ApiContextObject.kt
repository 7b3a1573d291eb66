package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Wire shape of a [ad.elo.androidsdk.ContextObject]. */
@JsonClass(generateAdapter = false)
data class ApiContextObject(
    @Json(name = "type") val type: String,
    @Json(name = "description") val objectDescription: String,
)
