/*
 * Checks that an ad from Elo.preloadAd is handed back by a later Elo.loadAd for the same
 * conversation without another server request, and that a changed TCF consent string stored after
 * the preload makes the load go to the server again.
 */
package ad.elo.androidsdk

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreloadTest : StandInTest() {

    @Test
    fun aLoadWithTheSameInputsTakesThePreloadedAd() {
        // Collects every ad passed to onAdDidLoad, so the test can show the callback fires only
        // for the load, not the preload.
        val heard = mutableListOf<EloAd>()
        val listener = object : EloAdListener {
            override fun onAdDidLoad(ad: EloAd) { heard += ad }
        }
        configure()
        Elo.setListener(listener)
        // preloadAd returns a nullable deferred; !! fails the test if it is null, and await blocks
        // until the preloaded result is ready.
        val preloaded = runBlocking { Elo.preloadAd(conversation("hiking"))!!.await() } as AdResult.Loaded
        assertEquals(emptyList<EloAd>(), heard)

        val loaded = load(conversation("hiking")) as AdResult.Loaded

        assertEquals(preloaded.ad, loaded.ad)
        // A single recorded request means the load was answered from the preload.
        assertEquals(1, server.requests.size)
        assertEquals(listOf(loaded.ad), heard)
    }

    @Test
    fun aConsentChangeSincePreloadMissesThePreloadedAd() {
        configure()
        val preloaded = runBlocking { Elo.preloadAd(conversation("hiking"))!!.await() } as AdResult.Loaded
        // commit writes synchronously, so the new string is stored before the load reads consent.
        app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE).edit()
            .putString("IABTCF_TCString", "CPnew").commit()

        val loaded = load(conversation("hiking")) as AdResult.Loaded

        assertNotEquals(preloaded.ad.id, loaded.ad.id)
        assertEquals(2, server.requests.size)
        assertEquals("CPnew", server.requests[1].obj("consent")["tcf_string"])
    }
}
