package ad.elo.androidsdk

/**
 * A description of an item of context passed along with an ad request,
 * made of a free-form [type] and a [description].
 */
data class ContextObject(
    val type: String,
    val description: String,
)
