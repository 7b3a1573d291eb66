package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.EloAd

/** A bid from a network: its identifier, eCPM and the ad it would serve. */
data class AdBid(
    val networkId: String,
    val eCpm: Double,
    val ad: EloAd,
)
