/*
 * Holds one optional string, ifv, stored in JSON under the same name and defaulting to null.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceExt(
    @Json(name = "ifv") val ifv: String? = null
)
