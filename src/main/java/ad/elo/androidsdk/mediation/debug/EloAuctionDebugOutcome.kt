/*
 * Four auction-level outcomes; unlike the per-adapter outcome type, none carries data.
 */
package ad.elo.androidsdk.mediation.debug

public enum class EloAuctionDebugOutcome {
  InFlight,
  Loaded,
  NoFill,
  TimeoutNoFill
}
