/*
 * Ties one network id to its initialization state; latest outcome and latency default to null when
 * omitted.
 */
package ad.elo.androidsdk.mediation.debug

public data class EloAdapterDebugSnapshot(
  public val networkId: String,
  public val initializationState: EloAdapterInitializationState,
  public val latestOutcome: EloAdapterAuctionOutcome? = null,
  public val latestLatencyMs: Long? = null
)
