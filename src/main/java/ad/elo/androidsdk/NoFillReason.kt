package ad.elo.androidsdk

/**
 * Diagnostic reason attached to a no-fill ad request.
 */
sealed class NoFillReason {
    /** No bids were returned. */
    data object NoBids : NoFillReason()
    /** The auction timed out. */
    data object AuctionTimeout : NoFillReason()
    /** Ads are disabled for this session. */
    data object SessionDisabled : NoFillReason()
    /** `Elo.initialize()` was not called before the request. */
    data object NotConfigured : NoFillReason()
    /** Transport-layer failure. */
    data object NetworkError : NoFillReason()
    /** Any other reason, described by [message]. */
    data class Other(public val message: String) : NoFillReason()
}
