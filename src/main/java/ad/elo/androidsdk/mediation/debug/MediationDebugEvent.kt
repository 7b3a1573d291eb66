/*
 * Immutable records describe a mediation auction's lifecycle: configuration, start, per-adapter
 * startup and results, finish, and a reset marker. Because the class is sealed, a `when` over
 * these events can be exhaustive without an else branch.
 */
package ad.elo.androidsdk.mediation.debug

sealed class MediationDebugEvent {
    data class Configured(val adapterIds: List<String>, val timeoutMs: Long) : MediationDebugEvent()
    data class AuctionStarted(val startedAtEpochMs: Long) : MediationDebugEvent()

    data class AdapterStartStarted(val networkId: String) : MediationDebugEvent()
    data class AdapterStartFinished(val networkId: String) : MediationDebugEvent()
    data class AdapterStartFailed(val networkId: String, val message: String) : MediationDebugEvent()

    data class AdapterOutcome(val networkId: String, val outcome: EloAdapterAuctionOutcome, val latencyMs: Long) :
        MediationDebugEvent()

    /**
     * The winner network id is nullable, so the auction can finish without one.
     */
    data class AuctionFinished(
        val outcome: EloAuctionDebugOutcome,
        val winnerNetworkId: String?,
        val finishedAtEpochMs: Long,
    ) : MediationDebugEvent()

    /**
     * Reset carries no data and is a single shared instance.
     */
    object Reset : MediationDebugEvent()
}
