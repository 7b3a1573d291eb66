package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wire shape of an ad request.
 *
 * `publisher_id`, `ad_unit_id`, `session_id` and `visitor_id` are
 * required; the other fields are optional.
 */
@JsonClass(generateAdapter = true)
data class AdRequest(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "messages") val messages: List<ApiChatMessage>? = null,
    @Json(name = "context") val context: List<ApiContextObject>? = null,
    @Json(name = "display_position") val displayPosition: String? = null,
    @Json(name = "consent") val consent: ConsentSignals? = null,
    @Json(name = "device") val device: DeviceSignals? = null,
)
