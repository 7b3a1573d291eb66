package ad.elo.androidsdk

/**
 * Per-publisher network configuration.
 *
 * - [publisherId] — publisher identifier.
 * - [adUnitId] — ad unit identifier.
 */
data class EloNetworkConfiguration(
    public val publisherId: String,
    public val adUnitId: String,
)
