package ad.elo.androidsdk

/**
 * Listener for ad load and interaction callbacks.
 */
interface EloAdListener {
    /** Ad loaded successfully. */
    fun onAdDidLoad(ad: EloAd) = Unit

    /** Ad failed to load with an error. */
    fun onAdDidFail(error: EloError) = Unit

    /** Ad impression tracked. */
    fun onAdDidTrackImpression(ad: EloAd) = Unit

    /** User clicked the ad. */
    fun onAdDidReceiveClick(ad: EloAd) = Unit
}
