package ad.elo.androidsdk.mediation.tracking

import android.content.Context
import android.view.View

import androidx.annotation.MainThread

/**
 * Optional sub-interface of [AdRenderer] for renderers that take
 * [AdRenderOptions] (sponsored label, colors, corner radius, etc.).
 */
@MainThread
interface ConfigurableAdRenderer : AdRenderer {
    /**
     * Build the View for this ad with the given styling options. Default
     * implementation drops the options and defers to the no-arg
     * [makeView].
     */
    fun makeView(context: Context, options: AdRenderOptions): View =
        makeView(context)

    /**
     * Populate [view] with fresh ad content and apply [options] to the
     * rendered View. Default implementation drops [options] and defers
     * to the no-arg [update].
     */
    fun update(view: View, options: AdRenderOptions) {
        // Resolves to AdRenderer.update(View), a no-op unless overridden, so a renderer must
        // override this overload itself for options to take effect.
        update(view)
    }
}
