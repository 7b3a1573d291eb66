package ad.elo.androidsdk.mediation.tracking

import android.content.Context
import android.view.View

import androidx.annotation.MainThread

/**
 * Builds, updates and releases the `View` that displays an ad.
 *
 * @MainThread because view construction touches the framework.
 */
@MainThread
interface AdRenderer {
    /**
     * Minimum slot height to reserve for the view, in dp. Defaults to `0`.
     */
    val minimumDisplayHeightDp: Int
        get() = 0

    /**
     * Build the View for this ad.
     */
    fun makeView(context: Context): View

    /**
     * Populate `view` with fresh ad content. Default impl is a no-op so
     * renderers whose `makeView` already builds the fully populated UI
     * need not override it.
     */
    fun update(view: View) { /* no-op */ }

    /**
     * Called when this ad's view is being removed. Renderers should release
     * any per-view resources. Default impl is a no-op for renderers that
     * have nothing to release.
     */
    fun release(view: View) { /* no-op */ }
}
