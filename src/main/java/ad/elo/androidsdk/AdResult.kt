/*
 * The outcome of an ad load: a loaded ad with its eCPM and network id, a no-fill reason, or an
 * error.
 */
package ad.elo.androidsdk

sealed class AdResult {
    data class Loaded(
        val ad: EloAd,
        val eCpm: Double,
        val networkId: String,
    ) : AdResult()

    data class NoFill(val reason: NoFillReason) : AdResult()
    data class Error(val error: EloError) : AdResult()
}
