/*
 * Holds one ad as JSON carries it, with each snake_case key mapped to a property and a generated
 * Moshi adapter requested. Eight properties are required and non-null. Description, imageUrl,
 * clickTrackers and adm are optional and default to null when their key is absent.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AdCreative(
    @Json(name = "ad_id") val id: String,
    @Json(name = "source") val source: String,
    @Json(name = "offer_type") val offerType: OfferType,
    @Json(name = "format") val format: String,
    @Json(name = "title") val title: String,
    @Json(name = "description") val description: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "click_url") val clickUrl: String,
    @Json(name = "click_trackers") val clickTrackers: List<String>? = null,
    @Json(name = "render_url") val renderUrl: String,
    @Json(name = "impression_url") val impressionUrl: String,
    @Json(name = "adm") val adm: String? = null
)
