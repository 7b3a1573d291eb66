package ad.elo.androidsdk.internal

import androidx.compose.runtime.internal.StabilityInferred
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing "ifv" and an explicit JSON null both leave ifv null.
 */
@JsonClass(generateAdapter = true)
@StabilityInferred(parameters = 1)
data class DeviceExt(
    @Json(name = "ifv") val ifv: String? = null
)
