/*
 * Runs a parallel ad auction: loadAd gives each adapter its own coroutine through collectOutcomes,
 * where runAdapter first starts the adapter through the shared AdapterStartupCoordinator and then
 * asks it for a bid. Each of these two steps is bounded by the smaller of the request timeout and
 * the auction timeout. Each adapter's result becomes a BidOutcome, and exceptions are caught and
 * normalized instead of failing the auction, except cancellation that is not a timeout.
 * selectWinner picks the winning bid and every other bid's ad is released; when nothing wins,
 * classifyNoFill maps the mix of outcomes to a NoFillReason.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.internal.EloLogger
import ad.elo.androidsdk.mediation.debug.EloAdapterAuctionOutcome
import ad.elo.androidsdk.mediation.debug.EloAuctionDebugOutcome
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Mediator for multiple bidding networks.
 *
 * It runs adapters in parallel, isolates slow/failing adapters from the auction,
 * selects the highest eCPM bid and releases losing ads.
 */
class ParallelAuctionMediator(
    private val adapters: List<AdNetworkAdapter>,
    private val auctionTimeoutMs: Long,
    private val context: Context,
    private val consent: AdConsent,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onDebugEvent: (MediationDebugEvent) -> Unit = {},
) : AdMediator {
    // One coordinator per mediator instance, so it is shared by every loadAd call and every
    // adapter coroutine on this instance.
    private val startupCoordinator = AdapterStartupCoordinator()

    override suspend fun loadAd(request: AdBidRequest): AdResult {
        // Returns before AuctionStarted is emitted, so each AuctionStarted event is always paired
        // with an AuctionFinished event.
        if (adapters.isEmpty()) return AdResult.NoFill(NoFillReason.NotConfigured)
        onDebugEvent(MediationDebugEvent.AuctionStarted(startedAtEpochMs = now()))

        val outcomes = collectOutcomes(request)
        val bids = outcomes.filterIsInstance<BidOutcome.Bid>().map { it.bid }
        val winner = selectWinner(bids)

        if (winner != null) {
            // Losers are matched by reference, so a bid that is equal by data to the winner but is
            // a different instance is still released.
            bids.releaseExcept(winner)
            EloLogger.debug("Auction winner: ${winner.networkId} (from ${bids.size} bids)")
            onDebugEvent(
                MediationDebugEvent.AuctionFinished(
                    outcome = EloAuctionDebugOutcome.Loaded,
                    winnerNetworkId = winner.networkId,
                    finishedAtEpochMs = now(),
                )
            )
            return AdResult.Loaded(ad = winner.ad, eCpm = winner.eCpm, networkId = winner.networkId)
        }

        // Bids can exist here without a winner when all of them have a NaN, infinite or negative
        // eCPM; their ads are all released.
        bids.releaseExcept(winner = null)
        val reason = classifyNoFill(outcomes)
        onDebugEvent(
            MediationDebugEvent.AuctionFinished(
                outcome = EloAuctionDebugOutcome.NoFill,
                winnerNetworkId = null,
                finishedAtEpochMs = now(),
            )
        )
        return AdResult.NoFill(reason)
    }

    private fun List<AdBid>.releaseExcept(winner: AdBid?) {
        for (bid in this) {
            if (bid !== winner) {
                // runCatching keeps one failing release from skipping the remaining bids or
                // failing an auction that already has a result.
                runCatching { bid.ad.releaseResources() }
                    .onFailure { e ->
                        EloLogger.warn("Failed to release losing ${bid.networkId} ad: ${e.message}")
                    }
            }
        }
    }

    // Runs all adapters in parallel and waits for every outcome.
    private suspend fun collectOutcomes(request: AdBidRequest): List<BidOutcome> = coroutineScope {
        // runAdapter turns adapter errors into outcomes, so one failing adapter does not cancel
        // its siblings; only cancellation from outside ends the scope early.
        adapters.map { adapter -> async { runAdapter(adapter, request) } }.awaitAll()
    }

    private suspend fun runAdapter(adapter: AdNetworkAdapter, request: AdBidRequest): BidOutcome {
        val start = now()
        // For example, request 3000 ms and auction 2000 ms give 2000 ms. That limit applies
        // separately to start-up and to the bid, so one adapter can take about twice as long.
        val effectiveTimeoutMs = minOf(request.timeoutMs, auctionTimeoutMs)
        return try {
            // Adapter start-up is bounded by the same timeout as the bid; a failure is
            // reported and rethrown to the outer handler.
            onDebugEvent(MediationDebugEvent.AdapterStartStarted(networkId = adapter.networkId))
            try {
                withTimeout(effectiveTimeoutMs) {
                    startupCoordinator.start(adapter, context, consent)
                }
                onDebugEvent(MediationDebugEvent.AdapterStartFinished(networkId = adapter.networkId))
            } catch (e: Throwable) {
                // Cancellation that is not a timeout is rethrown so the caller's cancellation
                // still propagates; a start-up timeout becomes AdAdapterError.Timeout.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                val normalized = e.normalizeForAuction()
                onDebugEvent(
                    MediationDebugEvent.AdapterStartFailed(
                        networkId = adapter.networkId,
                        message = normalized.label,
                    )
                )
                // The outer catch receives this, so a start-up timeout ends as Failed(Timeout),
                // not as TimedOut.
                throw normalized
            }

            // Only a bid timeout counts as TimedOut; other errors end up as Failed below.
            val bidResult = try {
                Result.success(
                    withTimeout(effectiveTimeoutMs) {
                        adapter.bid(request)
                    }
                )
            } catch (e: TimeoutCancellationException) {
                // Only the bid timeout is caught here; any other exception from bid() goes
                // straight to the outer catch and becomes Failed.
                Result.failure(e)
            }
            bidResult.fold(
                    onSuccess = { bid ->
                        val latencyMs = now() - start
                        if (bid == null) {
                            onDebugEvent(
                                MediationDebugEvent.AdapterOutcome(
                                    networkId = adapter.networkId,
                                    outcome = EloAdapterAuctionOutcome.NoFill,
                                    latencyMs = latencyMs,
                                )
                            )
                            BidOutcome.NoBid
                        } else {
                            onDebugEvent(
                                MediationDebugEvent.AdapterOutcome(
                                    networkId = adapter.networkId,
                                    outcome = EloAdapterAuctionOutcome.Bid(eCpm = bid.eCpm),
                                    latencyMs = latencyMs,
                                )
                            )
                            BidOutcome.Bid(bid)
                        }
                    },
                    onFailure = {
                        onDebugEvent(
                            MediationDebugEvent.AdapterOutcome(
                                networkId = adapter.networkId,
                                outcome = EloAdapterAuctionOutcome.TimedOut,
                                latencyMs = now() - start,
                            )
                        )
                        BidOutcome.TimedOut
                    },
                )
        } catch (e: Throwable) {
            // The same cancellation rule as the start-up catch, for errors thrown by bid() or
            // rethrown from start-up.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            val normalized = e.normalizeForAuction()
            EloLogger.warn("${adapter.networkId} adapter failed [${normalized.label}]: ${normalized.message}")
            onDebugEvent(
                MediationDebugEvent.AdapterOutcome(
                    networkId = adapter.networkId,
                    outcome = EloAdapterAuctionOutcome.Failed(label = normalized.label),
                    latencyMs = now() - start,
                )
            )
            BidOutcome.Failed(normalized)
        }
    }

    // Errors already of type AdAdapterError pass through unchanged; anything else is wrapped,
    // using the class name when it has no message.
    private fun Throwable.normalizeForAuction(): AdAdapterError = when (this) {
        is AdAdapterError -> this
        is TimeoutCancellationException -> AdAdapterError.Timeout
        else -> AdAdapterError.Underlying(message ?: javaClass.simpleName)
    }

    // TimedOut means only a bid-phase timeout, while Failed carries every other normalized error,
    // including start-up timeouts.
    internal sealed class BidOutcome {
        data class Bid(val bid: AdBid) : BidOutcome()
        object NoBid : BidOutcome()
        object TimedOut : BidOutcome()
        data class Failed(val error: AdAdapterError) : BidOutcome()
    }

    companion object {
        const val FIRST_PARTY_NETWORK_ID = "elo"

        // Highest finite, non-negative eCPM wins; ties go to the first-party network.
        internal fun selectWinner(bids: List<AdBid>): AdBid? = bids
            .filter { it.eCpm.isFinite() && it.eCpm >= 0.0 }
            .sortedWith(
                compareByDescending<AdBid> { it.eCpm }
                    .thenByDescending { it.networkId == FIRST_PARTY_NETWORK_ID }
            ).firstOrNull()

        /**
         * A single TimedOut always wins, so [TimedOut, NoBid] gives AuctionTimeout.
         * [Failed(Network), Failed(other)] gives NetworkError. [Failed(Network), NoBid] gives
         * NoBids, and so does a list made only of rejected Bid outcomes.
         */
        internal fun classifyNoFill(outcomes: List<BidOutcome>): NoFillReason = when {
            outcomes.any { it is BidOutcome.TimedOut } -> NoFillReason.AuctionTimeout
            outcomes.all { it is BidOutcome.Failed || it is BidOutcome.TimedOut } &&
                outcomes.any { it is BidOutcome.Failed && it.error is AdAdapterError.Network } ->
                NoFillReason.NetworkError
            else -> NoFillReason.NoBids
        }
    }
}
