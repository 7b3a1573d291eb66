/*
 * Closed set of per-adapter auction results: Bid carries an eCPM and Failed a label, while NoFill
 * and TimedOut are singletons.
 */
package ad.elo.androidsdk.mediation.debug

public sealed class EloAdapterAuctionOutcome {
  public data class Bid(public val eCpm: Double) : EloAdapterAuctionOutcome()

  public object NoFill : EloAdapterAuctionOutcome()

  public object TimedOut : EloAdapterAuctionOutcome()

  public data class Failed(public val label: String) : EloAdapterAuctionOutcome()
}
