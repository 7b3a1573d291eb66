/*
 * Records one auction's timeout, outcome and epoch-millisecond times; the winner id and finish
 * time may be null.
 */
package ad.elo.androidsdk.mediation.debug

public data class EloAuctionDebugSnapshot(
  public val timeoutMs: Long,
  public val outcome: EloAuctionDebugOutcome,
  public val winnerNetworkId: String?,
  public val startedAtEpochMs: Long,
  public val finishedAtEpochMs: Long?
)
