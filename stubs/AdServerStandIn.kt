// STAND-IN: the ad server cannot be had here, so this small local server takes its place for the
// tests and the example. It is no part of the library and not the real service: it answers
// POST <base>ad/request from inventory.json, choosing by the request, and records what it got.
package ad.elo.stubs

import com.squareup.moshi.Moshi
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A local ad server on 127.0.0.1; point `EloConfiguration.baseUrl` at [baseUrl]. */
class AdServerStandIn : AutoCloseable {
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = MockWebServer()

    @Suppress("UNCHECKED_CAST")
    private val inventory = json.fromJson(
        AdServerStandIn::class.java.getResource("/inventory.json")!!.readText(),
    ) as List<Map<String, Any?>>

    /** Every ad request body received, parsed. */
    val requests = CopyOnWriteArrayList<Map<String, Any?>>()

    /** Every event received, as its path below the base URL, e.g. `events/render/<ad_id>`. */
    val events = CopyOnWriteArrayList<String>()

    val baseUrl: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/v1/"
    }

    /** Waits up to [timeoutMs] for [count] events (tracking pings arrive asynchronously). */
    fun awaitEvents(count: Int, timeoutMs: Long = 5_000): List<String> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return events.toList()
    }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().removePrefix("/v1/")
        return when {
            request.method != "POST" -> MockResponse().setResponseCode(405)
            path == "ad/request" -> adResponse(request.body.readUtf8())
            path.startsWith("events/") -> {
                events += path
                MockResponse().setResponseCode(204)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun adResponse(body: String): MockResponse {
        val request = runCatching { json.fromJson(body) as Map<String, Any?> }.getOrNull()
            ?: return MockResponse().setResponseCode(400)
        if (listOf("publisher_id", "ad_unit_id", "session_id", "visitor_id").any { request[it] !is String }) {
            return MockResponse().setResponseCode(400)
        }
        requests += request
        // The latest user message and the context descriptions are what an ad is chosen by.
        val messages = request["messages"] as? List<Map<String, Any?>> ?: emptyList()
        val context = request["context"] as? List<Map<String, Any?>> ?: emptyList()
        val text = (listOfNotNull(messages.lastOrNull { it["role"] == "user" }?.get("content")) +
            context.mapNotNull { it["description"] }).joinToString(" ").lowercase()
        val match = inventory.firstOrNull { entry ->
            (entry["keywords"] as List<String>).any { it.lowercase() in text }
        }
        val answer = mutableMapOf<String, Any?>("request_id" to UUID.randomUUID().toString())
        answer["ad"] = match?.let { creative(it) }
        match?.get("ecpm")?.let { answer["ecpm"] = it }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(answer))
    }

    private fun creative(entry: Map<String, Any?>): Map<String, Any?> {
        val adId = UUID.randomUUID().toString()
        val creative = mutableMapOf<String, Any?>("ad_id" to adId, "source" to "stand-in")
        // Only what the inventory holds goes out, so an entry without a title gives a creative
        // without one.
        for (key in listOf("offer_type", "format", "title", "description")) {
            entry[key]?.let { creative[key] = it }
        }
        entry["image_url"]?.let { creative["image_url"] = baseUrl + it }
        creative["click_url"] = "${baseUrl}events/click/$adId"
        val trackers = (entry["click_trackers"] as Number).toInt()
        creative["click_trackers"] = (1..trackers).map { "${baseUrl}events/click-tracker/$adId/$it" }
        creative["render_url"] = "${baseUrl}events/render/$adId"
        creative["impression_url"] = "${baseUrl}events/impression/$adId"
        return creative
    }
}
