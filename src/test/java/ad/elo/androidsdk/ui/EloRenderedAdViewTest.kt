/*
 * Runs EloRenderedAdView in a Robolectric activity and moves the main looper's clock forward to
 * pass frames and visible time. The first test checks that render options reach the renderer, that
 * the view gets the renderer's minimum height, that render is tracked after layout, that
 * impression follows after further visible time, and that neither repeats on recomposition. The
 * second checks that an ad with less than half in the window gets a render but no impression.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.StandInTest
import ad.elo.androidsdk.mediation.tracking.AdRenderOptions
import ad.elo.androidsdk.mediation.tracking.ConfigurableAdRenderer
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EloRenderedAdViewTest : StandInTest() {

    /**
     * Keeps the options it is given and the view it builds, so tests can read the label and
     * measure the height; without options the label falls back to "Sponsored".
     */
    private class LabelRenderer : ConfigurableAdRenderer {
        var view: View? = null
        var options: AdRenderOptions? = null
        override val minimumDisplayHeightDp = 120
        override fun makeView(context: Context): View =
            TextView(context).apply { text = options?.sponsoredLabel ?: "Sponsored" }.also { view = it }
        override fun makeView(context: Context, options: AdRenderOptions): View {
            this.options = options
            return makeView(context)
        }
    }

    /**
     * JUnit makes a new instance per test, so this count starts at zero each time.
     */
    private var impressions = 0
    private val listener = object : EloAdListener {
        override fun onAdDidTrackImpression(ad: EloAd) { impressions++ }
    }

    @Before
    fun setUpSdk() {
        configure()
        Elo.setListener(listener)
    }

    /**
     * Runs main-looper tasks due within the given span of Robolectric's clock.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun showsTheAdAndTracksRenderAndImpressionOncePerAd() {
        val ad = loadedAd("hiking")
        val renderer = LabelRenderer()
        // Read inside setContent so that incrementing it forces a recomposition with the same ad.
        val recompose = mutableIntStateOf(0)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            recompose.intValue
            EloRenderedAdView(ad, renderer, renderOptions = AdRenderOptions(sponsoredLabel = "Promoted"))
        }
        // A few frames: composed, laid out and seen on the screen.
        advance(100)

        assertEquals("Promoted", renderer.options?.sponsoredLabel)
        // 120dp in pixels is 120 times density, e.g. 240px at density 2.
        assertTrue(renderer.view!!.height >= 120 * activity.resources.displayMetrics.density)
        assertEquals(listOf("events/render/${ad.id}"), server.awaitEvents(1))
        // No impression at 100ms but one by 1,100ms, so impression waits for visible time after
        // render.
        assertEquals(0, impressions)

        advance(1_000)
        assertEquals(1, impressions)
        assertEquals("events/impression/${ad.id}", server.awaitEvents(2)[1])

        // A recomposition with the same ad must not track render or impression again.
        recompose.intValue++
        advance(1_000)
        // Real time for any late ping to reach the server, since events.size is read without
        // awaiting.
        Thread.sleep(200)
        assertEquals(1, impressions)
        assertEquals(2, server.events.size)
    }

    @Test
    fun noImpressionWhileLessThanHalfIsVisible() {
        val ad = loadedAd("hiking")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val content = activity.findViewById<View>(android.R.id.content)!!
        // Pushed down so that only the top 40dp of its 120dp stays in the window.
        val top = (content.height / activity.resources.displayMetrics.density - 40).dp
        activity.setContent {
            Box(Modifier.fillMaxSize()) { EloRenderedAdView(ad, LabelRenderer(), Modifier.offset(y = top)) }
        }

        // Two seconds is longer than the 1,100ms within which the first test saw its impression.
        advance(2_000)

        assertEquals(0, impressions)
        assertEquals(listOf("events/render/${ad.id}"), server.awaitEvents(1))
    }
}
