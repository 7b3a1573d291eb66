package ad.elo.androidsdk

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Styling hooks for the ad card.
 * Unset (null) properties fall back to defaults.
 */
@Stable
data class EloAdStyle(
    val cardBackground: Color? = null,
    val titleColor: Color? = null,
    val descriptionColor: Color? = null,
    val badgeColor: Color? = null,
    val borderColor: Color? = null,
    val borderWidth: Dp? = null,
    val cornerRadius: Dp? = null,
) {
    companion object {
        /**
         * Every property is null, so each one falls back to its default.
         */
        val Default = EloAdStyle()
    }
}
