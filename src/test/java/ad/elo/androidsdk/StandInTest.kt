/*
 * Base for the tests in this document: @Before gives each test a fresh AdServerStandIn, and @After
 * shuts Elo down and closes that server. configure must run after startServer because it reads
 * server.baseUrl, and the load helpers block on the suspending Elo.loadAd so tests stay
 * sequential.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.stubs.AdServerStandIn
import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Each test talks to its own ad server stand-in through [Elo], as an app does. */
abstract class StandInTest {
    /**
     * Assigned in startServer; reading it earlier throws.
     */
    lateinit var server: AdServerStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AdServerStandIn()
    }

    @After
    fun stopServer() {
        Elo.shutdown()
        server.close()
    }

    fun configure(
        coppa: Boolean = false,
        adapters: List<AdNetworkAdapter> = emptyList(),
        shareGeoLocation: Boolean = false,
    ) = Elo.configure(
        app,
        EloConfiguration(
            elo = EloNetworkConfiguration(publisherId = "pub-1", adUnitId = "unit-1"),
            coppa = coppa,
            adapters = adapters,
            baseUrl = server.baseUrl,
            shareGeoLocation = shareGeoLocation,
        ),
    )

    /**
     * The server picks an ad by the latest user message, so only the last entry varies between
     * tests.
     */
    fun conversation(latest: String) = listOf(
        ChatMessage(MessageRole.USER, "Hello"),
        ChatMessage(MessageRole.ASSISTANT, "Hi, how can I help?"),
        ChatMessage(MessageRole.USER, latest),
    )

    fun load(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        displayPosition: AdDisplayPosition? = null,
    ): AdResult = runBlocking { Elo.loadAd(messages, contextObjects, displayPosition) }

    /**
     * The cast fails the test when the result is not AdResult.Loaded.
     */
    fun loadedAd(latest: String): EloAd = (load(conversation(latest)) as AdResult.Loaded).ad

    @Suppress("UNCHECKED_CAST")
    fun Map<String, Any?>.obj(key: String) = this[key] as Map<String, Any?>
}
