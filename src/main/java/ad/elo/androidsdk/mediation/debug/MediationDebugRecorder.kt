/*
 * Keeps a debug snapshot of mediation state and rebuilds it from events. record folds each event
 * into a new snapshot under one lock, and currentSnapshot reads the latest one. A Configured event
 * sets the adapter list and the auction timeout. Later auction and adapter events update that list
 * by network id, and Reset clears everything.
 */
package ad.elo.androidsdk.mediation.debug

internal class MediationDebugRecorder {
    private val lock = Any()
    private var snapshot: EloMediationDebugSnapshot = EloMediationDebugSnapshot()
    /**
     * Held outside the snapshot because each auction entry copies it when the auction starts and
     * finishes; it stays 0 until Configured arrives or after a Reset.
     */
    private var configuredTimeoutMs: Long = 0L

    fun record(event: MediationDebugEvent) {
        synchronized(lock) {
            // Every branch builds a replacement snapshot rather than editing the old one.
            snapshot = when (event) {
                is MediationDebugEvent.Configured -> {
                    // Configured discards the previous snapshot entirely, so earlier outcomes and
                    // the latest auction are lost, and every listed adapter restarts as Idle.
                    configuredTimeoutMs = event.timeoutMs
                    EloMediationDebugSnapshot(
                        adapters = event.adapterIds.map { networkId ->
                            EloAdapterDebugSnapshot(
                                networkId = networkId,
                                initializationState = EloAdapterInitializationState.Idle,
                            )
                        },
                        latestAuction = null,
                    )
                }

                is MediationDebugEvent.AuctionStarted -> snapshot.copy(
                    // Clear per-adapter results left over from the previous auction.
                    adapters = snapshot.adapters.map { adapter ->
                        adapter.copy(latestOutcome = null, latestLatencyMs = null)
                    },
                    latestAuction = EloAuctionDebugSnapshot(
                        timeoutMs = configuredTimeoutMs,
                        outcome = EloAuctionDebugOutcome.InFlight,
                        winnerNetworkId = null,
                        startedAtEpochMs = event.startedAtEpochMs,
                        finishedAtEpochMs = null,
                    ),
                )

                is MediationDebugEvent.AdapterStartStarted -> updateAdapter(event.networkId) { current ->
                    current.copy(initializationState = EloAdapterInitializationState.Starting)
                }

                is MediationDebugEvent.AdapterStartFinished -> updateAdapter(event.networkId) { current ->
                    current.copy(initializationState = EloAdapterInitializationState.Ready)
                }

                is MediationDebugEvent.AdapterStartFailed -> updateAdapter(event.networkId) { current ->
                    current.copy(
                        initializationState = EloAdapterInitializationState.Failed(event.message),
                        latestOutcome = EloAdapterAuctionOutcome.Failed(event.message),
                    )
                }

                is MediationDebugEvent.AdapterOutcome -> updateAdapter(event.networkId) { current ->
                    current.copy(
                        latestOutcome = event.outcome,
                        latestLatencyMs = event.latencyMs,
                        initializationState = if (current.initializationState is EloAdapterInitializationState.Idle) {
                            // An adapter that reports an outcome without a start event is shown as
                            // Ready. Starting or Failed states are kept as they are.
                            EloAdapterInitializationState.Ready
                        } else {
                            current.initializationState
                        },
                    )
                }

                is MediationDebugEvent.AuctionFinished -> snapshot.copy(
                    latestAuction = EloAuctionDebugSnapshot(
                        timeoutMs = configuredTimeoutMs,
                        outcome = if (
                            event.outcome == EloAuctionDebugOutcome.NoFill &&
                            snapshot.adapters.any { it.latestOutcome is EloAdapterAuctionOutcome.TimedOut }
                        ) {
                            // Because AuctionStarted clears old outcomes, only this auction's
                            // timeouts count. For example, if one adapter reports NoFill and
                            // another TimedOut, the auction shows TimeoutNoFill. When no start was
                            // recorded, the start time falls back to the finish time.
                            EloAuctionDebugOutcome.TimeoutNoFill
                        } else {
                            event.outcome
                        },
                        winnerNetworkId = event.winnerNetworkId,
                        startedAtEpochMs = snapshot.latestAuction?.startedAtEpochMs ?: event.finishedAtEpochMs,
                        finishedAtEpochMs = event.finishedAtEpochMs,
                    ),
                )

                // Reset also zeroes the timeout, so auctions report 0 until the next Configured
                // event.
                MediationDebugEvent.Reset -> {
                    configuredTimeoutMs = 0L
                    EloMediationDebugSnapshot()
                }
            }
        }
    }

    /**
     * record only assigns new copies and never edits a snapshot in place, so the reference
     * returned here reflects a single complete event.
     */
    fun currentSnapshot(): EloMediationDebugSnapshot = synchronized(lock) {
        snapshot
    }

    /**
     * This has no lock of its own and relies on being called inside record's synchronized block.
     * An unknown networkId leaves the list unchanged, and if ids repeat, every match is
     * transformed.
     */
    private fun updateAdapter(
        networkId: String,
        transform: (EloAdapterDebugSnapshot) -> EloAdapterDebugSnapshot,
    ): EloMediationDebugSnapshot {
        val current = snapshot
        val adapters = current.adapters.map { adapter ->
            if (adapter.networkId == networkId) transform(adapter) else adapter
        }
        return current.copy(adapters = adapters)
    }
}
