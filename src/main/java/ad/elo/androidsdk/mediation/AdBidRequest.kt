package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject

/** One pending bidding request. */
data class AdBidRequest(
    val messages: List<ChatMessage>,
    val contextObjects: List<ContextObject>,
    val adUnitId: String,
    val consent: AdConsent,
    val timeoutMs: Long,
    val displayPosition: AdDisplayPosition? = null,
    val otherParams: Map<String, String> = emptyMap(),
)
