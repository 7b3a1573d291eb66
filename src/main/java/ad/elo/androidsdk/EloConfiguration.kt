package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.AdNetworkAdapter

/**
 * Configuration for ELO SDK networking and behavior.
 *
 * **Privacy Defaults:**
 * - `shareGeoLocation = false`
 * - `coppa = false`, `tfua = false`
 */
data class EloConfiguration(
    val elo: EloNetworkConfiguration,
    val coppa: Boolean = false,
    val tfua: Boolean = false,
    val adapters: List<AdNetworkAdapter> = emptyList(),
    val logLevel: LogLevel = LogLevel.Warn,
    /**
     * Optional base URL override; null uses the default.
     */
    val baseUrl: String? = null,
    /**
     * Opt-in geolocation sharing with ad requests. Defaults to false.
     */
    val shareGeoLocation: Boolean = false,
    /**
     * Geolocation precision as decimal places; defaults to 2.
     */
    val geoLocationPrecision: Int? = 2,
)
