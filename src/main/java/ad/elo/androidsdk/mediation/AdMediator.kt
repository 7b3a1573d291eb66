/*
 * Suspending entry point that turns one bid request into an optional AdResult.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdResult

/** Async mediation surface. */
interface AdMediator {
    suspend fun loadAd(request: AdBidRequest): AdResult?
}
