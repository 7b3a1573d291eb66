/*
 * Checks that Elo.trackRender, trackImpression and trackClick each reach the server as event paths
 * for the ad's id, and that impression and click also reach the listener.
 */
package ad.elo.androidsdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest : StandInTest() {

    @Test
    fun renderImpressionAndClickPingTheCreativeUrls() {
        val heard = mutableListOf<String>()
        val listener = object : EloAdListener {
            override fun onAdDidTrackImpression(ad: EloAd) { heard += "impression ${ad.id}" }
            override fun onAdDidReceiveClick(ad: EloAd) { heard += "click ${ad.id}" }
        }
        configure()
        Elo.setListener(listener)
        val ad = loadedAd("hiking")

        Elo.trackRender(ad)
        Elo.trackImpression(ad)
        Elo.trackClick(ad)

        val id = ad.id
        // Pings arrive asynchronously in no fixed order, so the paths are compared as a set after
        // awaitEvents polls for four.
        assertEquals(
            setOf("events/render/$id", "events/impression/$id", "events/click-tracker/$id/1", "events/click-tracker/$id/2"),
            server.awaitEvents(4).toSet(),
        )
        // Render has no callback in this listener, so only impression and click are heard, in call
        // order.
        assertEquals(listOf("impression $id", "click $id"), heard)
    }

    @Test
    fun aClickWithoutClickTrackersPingsTheClickUrl() {
        configure()
        val ad = loadedAd("flight")

        Elo.trackClick(ad)

        // The test expects the "flight" ad to carry no click trackers, so only its click_url is
        // pinged.
        assertEquals(listOf("events/click/${ad.id}"), server.awaitEvents(1))
    }
}
