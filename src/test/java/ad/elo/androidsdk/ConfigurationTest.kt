/*
 * Checks how Elo.configure reports configuration problems. The validator's issues come out as one
 * warning under the "Elo" log tag, and the SDK still loads afterwards. A valid initialize logs
 * nothing. A log level of Error hides the warning.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.debug.EloAdapterInitializationState
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest : StandInTest() {

    private fun warnings() = ShadowLog.getLogsForTag("Elo").filter { it.type == Log.WARN }.map { it.msg }

    /**
     * This configuration has two issues on purpose: a blank publisherId, and the server URL with
     * its trailing slash removed.
     */
    private fun badConfiguration(logLevel: LogLevel) = EloConfiguration(
        elo = EloNetworkConfiguration(publisherId = " ", adUnitId = "unit-1"),
        baseUrl = server.baseUrl.removeSuffix("/"),
        logLevel = logLevel,
    )

    @Test
    fun configurationIssuesAreLoggedAsOneWarningAndTheSdkIsStillConfigured() {
        Elo.configure(app, badConfiguration(LogLevel.Warn))

        val warning = warnings().single()
        assertTrue(warning, "2 issue(s)" in warning && "publisherId" in warning && "baseUrl" in warning)
        // The result is NoBids rather than NotConfigured, so the SDK stays configured despite the
        // reported issues.
        assertEquals(AdResult.NoFill(NoFillReason.NoBids), load(conversation("hiking")))
    }

    @Test
    fun aGoodSetupLogsNothing() {
        Elo.initialize(app, "pub-1", "unit-1")

        assertEquals(emptyList<String>(), warnings())
        // initialize alone gives exactly one adapter, the first-party "elo". It is still Idle
        // because no load has been made.
        val elo = Elo.mediationDebugSnapshot().adapters.single()
        assertEquals("elo", elo.networkId)
        assertEquals(EloAdapterInitializationState.Idle, elo.initializationState)
    }

    @Test
    fun theConfiguredLogLevelSilencesTheWarning() {
        Elo.configure(app, badConfiguration(LogLevel.Error))

        assertEquals(emptyList<String>(), warnings())
    }
}
