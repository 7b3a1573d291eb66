package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wire shape of the request's `device` object, under the OpenRTB device names. Every field is
 * optional; [lmt] is 1 when ad tracking is limited.
 */
@JsonClass(generateAdapter = false)
data class DeviceSignals(
    @Json(name = "ua") val ua: String? = null,
    @Json(name = "make") val make: String? = null,
    @Json(name = "model") val model: String? = null,
    @Json(name = "hwv") val hwv: String? = null,
    @Json(name = "os") val os: String? = null,
    @Json(name = "osv") val osv: String? = null,
    @Json(name = "language") val language: String? = null,
    @Json(name = "w") val w: Int? = null,
    @Json(name = "h") val h: Int? = null,
    @Json(name = "pxratio") val pxratio: Double? = null,
    @Json(name = "lmt") val lmt: Int? = null,
    @Json(name = "ifa") val ifa: String? = null,
    @Json(name = "connectiontype") val connectiontype: Int? = null,
    @Json(name = "geo") val geo: DeviceGeo? = null,
    @Json(name = "ext") val ext: DeviceExt? = null,
)
