/*
 * Checks the first-party load path against the server. It covers which conversations get an ad and
 * what the request carries. It also covers the thirty-message cap, and how an unreadable eCPM or
 * an incomplete creative is handled.
 */
package ad.elo.androidsdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadAdTest : StandInTest() {

    @Test
    fun loadsTheMatchingAdAndSendsTheConversation() {
        val heard = mutableListOf<EloAd>()
        val listener = object : EloAdListener {
            override fun onAdDidLoad(ad: EloAd) { heard += ad }
        }
        configure()
        Elo.setListener(listener)

        val context = listOf(ContextObject("page", "Hiking guide"))
        // This conversation is expected to win the boots ad at an eCPM of 2.5 from the first-party
        // network.
        val result = load(conversation("Which boots?"), context, AdDisplayPosition.AfterAssistantTurn) as AdResult.Loaded

        assertEquals("Trailhead Boots", result.ad.title)
        assertEquals(2.5, result.eCpm, 0.0)
        assertEquals("elo", result.networkId)
        assertEquals(listOf(result.ad), heard)
        val request = server.requests.single()
        // Roles go out lowercased, as ApiChatMessage carries them.
        assertEquals(listOf("user", "assistant", "user"), (request["messages"] as List<Map<String, Any?>>).map { it["role"] })
        // The context object goes out as type and description, the field names mapped in
        // ApiContextObject.
        assertEquals(listOf(mapOf("type" to "page", "description" to "Hiking guide")), request["context"])
        // The enum value goes out in snake case.
        assertEquals("after_assistant_turn", request["display_position"])
        assertEquals(0.0, request.obj("consent")["coppa"])
        assertEquals("Android", request.obj("device")["os"])
        assertEquals("unit-1", request["ad_unit_id"])
    }

    @Test
    fun noFillBeforeConfigureAndWhenNothingMatches() {
        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), load(conversation("hiking")))

        configure()
        // Once configured, a conversation with no matching ad ends as NoBids instead of
        // NotConfigured.
        assertEquals(AdResult.NoFill(NoFillReason.NoBids), load(conversation("What is the weather?")))
    }

    @Test
    fun onlyTheLastThirtyMessagesGoOut() {
        configure()
        // 31 messages is one over the cap. Turn 1, the oldest, is dropped, and turns 2 to 31 go
        // out in order.
        val messages = (1..31).map { ChatMessage(MessageRole.USER, "turn $it") }

        load(messages)

        val sent = server.requests.single()["messages"] as List<Map<String, Any?>>
        assertEquals((2..31).map { "turn $it" }, sent.map { it["content"] })
    }

    @Test
    fun aNonNumericEcpmIsReadAsZero() {
        configure()

        val result = load(conversation("Any flight deals?")) as AdResult.Loaded

        assertEquals("Weekend Flights", result.ad.title)
        // The reply's eCPM cannot be read as a number, yet the ad still loads with an eCPM of 0.0.
        assertEquals(0.0, result.eCpm, 0.0)
    }

    @Test
    fun aCreativeMissingARequiredFieldIsNoFill() {
        configure()

        // A creative that lacks a required field ends as NoBids. Exactly one request was made, so
        // no retry follows.
        assertEquals(AdResult.NoFill(NoFillReason.NoBids), load(conversation("show the untitled one")))
        assertEquals(1, server.requests.size)
    }
}
