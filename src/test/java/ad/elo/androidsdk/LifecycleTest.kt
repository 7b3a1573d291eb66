/*
 * Checks two lifecycle paths. First, disable makes loads return SessionDisabled, with no request
 * reaching the server, until enable is called. Second, shutdown leaves the SDK unconfigured and
 * forgets the listener, even across a later configure.
 */
package ad.elo.androidsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleTest : StandInTest() {

    @Test
    fun disableStopsLoadsUntilEnable() {
        configure()
        Elo.disable()

        assertTrue(Elo.isDisabled)
        assertEquals(AdResult.NoFill(NoFillReason.SessionDisabled), load(conversation("hiking")))
        assertEquals(0, server.requests.size)

        Elo.enable()
        assertFalse(Elo.isDisabled)
        assertTrue(load(conversation("hiking")) is AdResult.Loaded)
    }

    @Test
    fun shutdownDropsTheConfigurationAndTheListener() {
        var heard = 0
        val listener = object : EloAdListener {
            override fun onAdDidLoad(ad: EloAd) { heard++ }
        }
        configure()
        Elo.setListener(listener)
        Elo.shutdown()

        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), load(conversation("hiking")))
        configure()
        assertTrue(load(conversation("hiking")) is AdResult.Loaded)
        // heard stays 0 through the second load, so configuring again does not bring back the
        // listener that shutdown dropped.
        assertEquals(0, heard)
    }
}
