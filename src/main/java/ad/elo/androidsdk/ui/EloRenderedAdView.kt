/*
 * Shows a renderer-built Android view for an ad inside Compose, reporting the render through Elo
 * once per ad id and attaching impression tracking to the view's modifier.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.internal.ui.adImpressionTracking
import ad.elo.androidsdk.mediation.tracking.AdRenderOptions
import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.ConfigurableAdRenderer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
public fun EloRenderedAdView(
    ad: EloAd,
    renderer: AdRenderer,
    modifier: Modifier = Modifier,
    renderOptions: AdRenderOptions = AdRenderOptions()
) {
    // Keyed on the id, so recomposing with the same ad does not report the render again.
    LaunchedEffect(ad.id) {
        Elo.trackRender(ad)
    }
    // A new ad id recreates the hosted view instead of reusing the old one
    key(ad.id) {
        // Renderers that take options get renderOptions on creation and on every update; the
        // others use their plain makeView and update.
        val configurableRenderer = renderer as? ConfigurableAdRenderer

        AndroidView(
            factory = { context ->
                configurableRenderer?.makeView(context, renderOptions) ?: renderer.makeView(context)
            },
            modifier = modifier
                .heightIn(min = renderer.minimumDisplayHeightDp.dp)
                .adImpressionTracking(ad),
            onRelease = renderer::release,
            update = { view ->
                configurableRenderer?.update(view, renderOptions) ?: renderer.update(view)
            }
        )
    }
}
