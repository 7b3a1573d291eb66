/*
 * Top-level debug view; both fields have defaults, so the no-argument constructor yields an empty
 * snapshot.
 */
package ad.elo.androidsdk.mediation.debug

public data class EloMediationDebugSnapshot(
  public val adapters: List<EloAdapterDebugSnapshot> = emptyList(),
  public val latestAuction: EloAuctionDebugSnapshot? = null
)
