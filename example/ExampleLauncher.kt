// Starts the example under Robolectric against the ad server stand-in:
//   mvn -B -q test -Dtest=ExampleLauncher
package ad.elo.example

import ad.elo.stubs.AdServerStandIn
import android.content.Intent
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    /**
     * Starts ExampleActivity against the server and polls until the ad card appears. It then taps
     * the card and checks that four tracking events reached the server.
     */
    @Test
    fun run() = AdServerStandIn().use { server ->
        val intent = Intent().putExtra(ExampleActivity.EXTRA_BASE_URL, server.baseUrl)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        var card: View? = null
        // Ten seconds of wall-clock time at most. Each pass sleeps real time for work on other
        // threads, advances the paused main looper by 10 ms, then looks for the tagged card.
        val deadline = System.currentTimeMillis() + 10_000
        while (card == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(10))
            card = activity.window.decorView.findViewWithTag(ExampleActivity.AD_TAG)
        }
        checkNotNull(card) { "no ad was shown" }
        // The ad stays on the screen for a second, then the user taps it.
        looper.idleFor(Duration.ofMillis(1_100))
        card.performClick()
        // idle runs the work that the click posted to the main looper before the events are
        // awaited.
        looper.idle()

        // The events are printed before the size check, so a short list still shows in the output
        // when check throws.
        val events = server.awaitEvents(4)
        println("the ad server stand-in received ${server.requests.size} ad request(s) and these events:")
        events.forEach { println("  POST /v1/$it") }
        check(events.size == 4) { "expected render, impression and two click trackers" }
    }
}
