package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Wire shape of one conversation turn; [role] is the lowercased [ad.elo.androidsdk.MessageRole]. */
@JsonClass(generateAdapter = false)
data class ApiChatMessage(
    @Json(name = "role") val role: String,
    @Json(name = "content") val content: String,
)
