/*
 * Checks the parallel auction with app-supplied adapters. The highest eCPM wins, and losing ads
 * are released. A tie goes to the first-party network, and a failing or slow adapter loses only
 * its own bid. Concurrent starts run each adapter's start exactly once. The debug snapshot records
 * each adapter's state and the last auction. AppAdapter is this test's own network: it counts
 * starts, records when its ad is released, and can delay or throw.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.AdapterStartupCoordinator
import ad.elo.androidsdk.mediation.ParallelAuctionMediator
import ad.elo.androidsdk.mediation.debug.EloAdapterAuctionOutcome
import ad.elo.androidsdk.mediation.debug.EloAdapterInitializationState
import ad.elo.androidsdk.mediation.debug.EloAuctionDebugOutcome
import ad.elo.androidsdk.mediation.tracking.AdTracker
import android.content.Context
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's own network: bids [eCpm] after [delayMs], or throws [failure]. */
class AppAdapter(
    override val networkId: String,
    private val eCpm: Double,
    private val failure: Exception? = null,
    private val delayMs: Long = 0,
) : AdNetworkAdapter {
    /**
     * This flag is set by the ad's onRelease. The tests expect losing bids to trigger it and the
     * winner's ad to leave it false.
     */
    var released = false
    /**
     * Counts start calls. networksStartingAtOnceAreEachStartedOnce expects exactly one per
     * adapter.
     */
    var starts = 0

    override suspend fun start(context: Context, consent: AdConsent) {
        starts++
    }

    override suspend fun bid(request: AdBidRequest): AdBid {
        // The delay comes before the failure check, so an adapter that both delays and fails is
        // late before it throws.
        delay(delayMs)
        failure?.let { throw it }
        // The trackers do nothing, so a winning app ad sends no tracking events of its own.
        val tracker = object : AdTracker {
            override suspend fun trackRender() = Unit
            override suspend fun trackImpression() = Unit
            override suspend fun trackClick() = Unit
        }
        // The id and title derive from networkId. For example, "high" gives the id high-ad, which
        // the first test checks.
        val ad = EloAd("$networkId-ad", "$networkId ad", null, null, "https://$networkId.invalid/", tracker,
            onRelease = { released = true })
        return AdBid(networkId, eCpm, ad)
    }
}

@RunWith(RobolectricTestRunner::class)
class MediationTest : StandInTest() {

    @Test
    fun theHighestBidWinsAndLosersAreReleased() {
        val high = AppAdapter("high", 9.0)
        val low = AppAdapter("low", 0.5)
        // high bids 9.0, above low's 0.5 and above the first-party bid.
        configure(adapters = listOf(high, low))

        val result = load(conversation("hiking")) as AdResult.Loaded

        assertEquals("high", result.networkId)
        assertEquals("high-ad", result.ad.id)
        assertTrue(low.released)
        assertFalse(high.released)
    }

    @Test
    fun aTieGoesToEloAndAFailingAdapterLosesOnlyItsBid() {
        // tie bids 2.5, equal to the first-party eCPM, and the tie goes to elo. broken's 50.0
        // would win, but its bid throws, so only that bid is lost.
        val tie = AppAdapter("tie", 2.5)
        configure(adapters = listOf(tie, AppAdapter("broken", 50.0, failure = IllegalStateException("down"))))

        val result = load(conversation("hiking")) as AdResult.Loaded

        assertEquals("elo", result.networkId)
        assertTrue(tie.released)
    }

    @Test
    fun aSlowAdapterLosesOnlyItsBid() {
        val consent = AdConsent(false, false, null, null, null, null, null)
        // The request allows 5,000 ms, but the mediator's auctionTimeoutMs of 100 ends the auction
        // first. slow waits 2,000 ms, so its bid always arrives too late.
        val request = AdBidRequest(conversation("hiking"), emptyList(), "unit-1", consent, timeoutMs = 5_000)
        val slow = AppAdapter("slow", 9.0, delayMs = 2_000)
        // A mediator built here bids only with the adapters passed in. That is why fast's 1.0 can
        // win and why slow alone gets no fill.
        fun mediator(vararg adapters: AdNetworkAdapter) =
            ParallelAuctionMediator(adapters.toList(), auctionTimeoutMs = 100, context = app, consent = consent)

        // fast bids 1.0 at once and wins, because slow's 9.0 arrives after the 100 ms cutoff.
        val both = onMainLooperClock { mediator(slow, AppAdapter("fast", 1.0)).loadAd(request) }
        assertEquals("fast", (both as AdResult.Loaded).networkId)
        // With no bid in time, the result is AuctionTimeout rather than NoBids.
        assertEquals(AdResult.NoFill(NoFillReason.AuctionTimeout), onMainLooperClock { mediator(slow).loadAd(request) })
    }

    // Timeouts and delays follow the main looper's clock here (kotlinx.coroutines.main.delay), so
    // the auction runs off the main thread while the test advances that clock.
    private fun <T> onMainLooperClock(block: suspend () -> T): T {
        // The auction runs on IO while this thread steps the main looper in 10 ms slices until it
        // completes. runBlocking then only collects the finished result.
        val auction = CoroutineScope(Dispatchers.IO).async { block() }
        while (!auction.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
        return runBlocking { auction.await() }
    }

    @Test
    fun networksStartingAtOnceAreEachStartedOnce() = runBlocking(Dispatchers.Default) {
        val consent = AdConsent(false, false, null, null, null, null, null)
        // 100,000 adapters are each started twice from concurrent coroutines on Default, making
        // 200,000 calls into the coordinator. The sum of starts must still equal 100,000, one per
        // adapter.
        val adapters = (1..100_000).map { AppAdapter("network-$it", 1.0) }
        val coordinator = AdapterStartupCoordinator()
        repeat(2) { adapters.map { launch { coordinator.start(it, app, consent) } }.joinAll() }
        assertEquals(adapters.size, adapters.sumOf { it.starts })
    }

    @Test
    fun theDebugSnapshotShowsEachAdapterAndTheLastAuction() {
        // Only broken is added. The destructuring below expects elo to come first in the snapshot,
        // then broken.
        configure(adapters = listOf(AppAdapter("broken", 50.0, failure = IllegalStateException("down"))))
        load(conversation("hiking"))

        val snapshot = Elo.mediationDebugSnapshot()

        val (elo, broken) = snapshot.adapters
        assertEquals("elo", elo.networkId)
        assertEquals(EloAdapterInitializationState.Ready, elo.initializationState)
        assertEquals(EloAdapterAuctionOutcome.Bid(2.5), elo.latestOutcome)
        assertTrue(elo.latestLatencyMs!! >= 0)
        // The recorded failure reads "underlying", not the thrown exception's message "down".
        assertEquals(EloAdapterAuctionOutcome.Failed("underlying"), broken.latestOutcome)
        val auction = snapshot.latestAuction!!
        assertEquals(EloAuctionDebugOutcome.Loaded, auction.outcome)
        assertEquals("elo", auction.winnerNetworkId)
        // timeoutMs shows the auction timeout that the configured SDK recorded, here 5,000 ms.
        assertEquals(5_000L, auction.timeoutMs)
    }
}
