package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wire shape of the request's `consent` object. The flags are 1 or 0; a null field is unknown
 * and left out of the request.
 */
@JsonClass(generateAdapter = true)
data class ConsentSignals(
    @Json(name = "coppa") val coppa: Int = 0,
    @Json(name = "tfua") val tfua: Int = 0,
    @Json(name = "gdpr_applies") val gdpr: Int? = null,
    @Json(name = "tcf_string") val tcf: String? = null,
    @Json(name = "addtl_consent") val addtlConsent: String? = null,
    @Json(name = "gpp_string") val gppString: String? = null,
    @Json(name = "gpp_sid") val gppSid: String? = null,
)
