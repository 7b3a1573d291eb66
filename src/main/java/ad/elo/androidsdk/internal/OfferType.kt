package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Offer pricing models as named by the server. */
@JsonClass(generateAdapter = false)
internal enum class OfferType {
    /**
     * Names must match the server's strings exactly. An unknown value fails decoding of the
     * enclosing object.
     */
    @Json(name = "CPM") CPM,
    @Json(name = "CPC") CPC,
    @Json(name = "CPL") CPL,
    @Json(name = "CPA") CPA,
    @Json(name = "CPI") CPI
}
