package ad.elo.androidsdk.mediation.tracking

/**
 * Tracking callbacks for a rendered ad.
 */
interface AdTracker {
    /**
     * Suspending, so each must be called from a coroutine or another suspend function.
     */
    suspend fun trackRender()
    suspend fun trackImpression()
    suspend fun trackClick()
}
