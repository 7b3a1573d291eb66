package ad.elo.androidsdk.mediation.tracking

/**
 * Styling passed to [ConfigurableAdRenderer]. Renderers decide which
 * fields they honour.
 *
 * Every field except [sponsoredLabel] is nullable; `null` means no value
 * was specified and the renderer keeps its own default.
 *
 * [sponsoredLabel] is non-null and defaults to "Sponsored".
 */
data class AdRenderOptions(
    val sponsoredLabel: String = "Sponsored",
    val cardBackgroundColor: Int? = null,
    val titleColor: Int? = null,
    val descriptionColor: Int? = null,
    val badgeColor: Int? = null,
    val borderColor: Int? = null,
    val borderWidthDp: Float? = null,
    val cornerRadiusDp: Float? = null,
    val primaryColor: Int? = null,
    val onPrimaryColor: Int? = null,
    val thumbnailBackgroundColor: Int? = null,
)
