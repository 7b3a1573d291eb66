package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Wire shape of an ad response. */
@JsonClass(generateAdapter = false)
internal data class AdResponse(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "ad") val ad: AdCreative?,
    /**
     * Winning bid as eCPM. Optional; read through the [LenientDouble]
     * qualifier.
     */
    @LenientDouble @Json(name = "ecpm") val ecpm: Double? = null,
)
