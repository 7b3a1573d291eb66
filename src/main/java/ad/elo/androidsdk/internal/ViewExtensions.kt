package ad.elo.androidsdk.internal

import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView

internal fun View.verticalLayout(): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
}

internal fun CardView.setContentPaddingDp(dp: Float) {
    // Truncates toward zero. For example, 12dp at density 2.625 is 31.5px, which becomes 31.
    val px = dpToPx(dp).toInt()
    setContentPadding(px, px, px, px)
}

internal fun View.dpToPx(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

/** Returns true when the system UI is in dark mode. */
internal val View.isDarkMode: Boolean
    get() {
        // Masks off the other uiMode bits so only the night setting is compared.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

/**
 * Resolves a color from a theme attribute, falling back to the light or dark
 * fallback when the attribute cannot be resolved.
 *
 * Inspects [TypedValue.resourceId] so it works whether the attribute maps to
 * a color resource or a raw value.
 */
internal fun View.resolveColorAttr(attr: Int, lightFallback: Int, darkFallback: Int): Int {
    val tv = TypedValue()
    return if (context.theme.resolveAttribute(attr, tv, true)) {
        // A nonzero resourceId means the attribute references a color resource, which getColor
        // resolves. Otherwise the raw color sits in data.
        if (tv.resourceId != 0) {
            context.getColor(tv.resourceId)
        } else {
            tv.data
        }
    } else if (isDarkMode) darkFallback else lightFallback
}

/** Returns this color at the specified alpha (0–255). */
internal fun Int.withAlpha(alpha: Int): Int {
    // The original alpha is dropped. For example, opaque red with withAlpha(128) gives 0x80FF0000.
    return Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))
}
