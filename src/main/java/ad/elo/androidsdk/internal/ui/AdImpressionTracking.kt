package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import android.graphics.Rect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.delay

private const val VISIBILITY_THRESHOLD = 0.5f
private const val DWELL_MS = 1_000L

fun Modifier.adImpressionTracking(ad: EloAd): Modifier = composed {
    val view = LocalView.current
    // Keyed on ad.id so the measurement resets when the host swaps the bound ad.
    // An impression needs >=50% of the placed area visible in the window for >=1s.
    val visibility = remember(ad.id) { mutableFloatStateOf(0f) }
    // Reading the state during composition subscribes to it, so crossing the threshold recomposes
    // and restarts the effect.
    val fraction = visibility.floatValue
    val visible = fraction >= VISIBILITY_THRESHOLD

    // Fire only after a continuous 1s dwell at >=50%. The effect restarts when the
    // threshold is crossed, so leaving the threshold before the second elapses
    // cancels the impression.
    LaunchedEffect(ad.id, visible) {
        // The effect also restarts when visibility drops, and this return turns that restart into
        // a plain cancellation.
        if (visibility.floatValue < VISIBILITY_THRESHOLD) return@LaunchedEffect
        delay(DWELL_MS)
        // Checked again because the fraction can fall during the delay before recomposition
        // restarts the effect.
        if (visibility.floatValue >= VISIBILITY_THRESHOLD) {
            // One impression per ad id; registered after the dwell so cancelled
            // dwells never claim it.
            if (AdTrackingRegistry.markFiredIfFirst(ad.id)) {
                Elo.trackImpression(ad)
            }
        }
    }

    // onGloballyPositioned reports coordinates on every layout pass, keeping the
    // fraction fresh on scrolls without firing an impression itself.
    onGloballyPositioned { coords ->
        val placedArea = coords.size.width.toFloat() * coords.size.height
        // A zero-size node counts as hidden, which also keeps the division below from dividing by
        // zero.
        if (placedArea <= 0f) {
            visibility.floatValue = 0f
            return@onGloballyPositioned
        }

        // Intersect the bounds with the view's currently visible window rect.
        val boundsInWindow = coords.boundsInWindow()
        if (boundsInWindow.width <= 0f || boundsInWindow.height <= 0f) {
            visibility.floatValue = 0f
            return@onGloballyPositioned
        }
        val rootVisibleRect = Rect()
        // False means no part of the host view is visible, so nothing in it can be.
        if (!view.getGlobalVisibleRect(rootVisibleRect)) {
            visibility.floatValue = 0f
            return@onGloballyPositioned
        }
        // A 400-high ad at full width whose top 200 pixels sit above the visible rect overlaps
        // 200, giving 0.5, which meets the threshold.
        val left = maxOf(boundsInWindow.left, rootVisibleRect.left.toFloat())
        val top = maxOf(boundsInWindow.top, rootVisibleRect.top.toFloat())
        val right = minOf(boundsInWindow.right, rootVisibleRect.right.toFloat())
        val bottom = minOf(boundsInWindow.bottom, rootVisibleRect.bottom.toFloat())
        val visibleWidth = (right - left).coerceAtLeast(0f)
        val visibleHeight = (bottom - top).coerceAtLeast(0f)
        val visibleArea = visibleWidth * visibleHeight
        // Clamped to 0..1 to keep rounding from pushing the ratio past the ends.
        visibility.floatValue = (visibleArea / placedArea).coerceIn(0f, 1f)
    }
}
