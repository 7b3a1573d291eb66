/*
 * A static facade for the SDK, where each member ends in a call on one shared EloState. Java
 * callers can reach it through the static and overload annotations. Setup goes through configure,
 * which initialize wraps. configure sets the log level first, checks the configuration and logs
 * any issues as a single warning, then hands the configuration to the state. Loading, preloading,
 * tracking, the listener and the disable flag all go through that same state.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.ConfigurationValidator
import ad.elo.androidsdk.internal.EloLogger
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import android.content.Context

/** Public entry point of the SDK. */
object Elo {
    /**
     * The one state holder behind every call on this object, kept for as long as the object lives.
     */
    private val state = EloState()

    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        publisherId: String,
        adUnitId: String,
        coppa: Boolean = false,
        tfua: Boolean = false,
    ) {
        // Builds an EloConfiguration from the plain arguments so both entry points share one path,
        // and the log level falls back to EloConfiguration's default.
        configure(
            context,
            EloConfiguration(
                elo = EloNetworkConfiguration(publisherId = publisherId, adUnitId = adUnitId),
                coppa = coppa,
                tfua = tfua,
            ),
        )
    }

    @JvmStatic
    fun configure(
        context: Context,
        configuration: EloConfiguration,
    ) {
        // Set before validation so that the warning below follows the newly configured level.
        EloLogger.level = configuration.logLevel
        val issues = ConfigurationValidator.validate(configuration)
        if (issues.isNotEmpty()) {
            // With two issues whose messages are A and B, the summary reads "  - A", a newline,
            // then "  - B".
            val summary = issues.joinToString("\n  - ", prefix = "  - ") { it.message }
            EloLogger.warn("Elo configuration validation found ${issues.size} issue(s):\n$summary")
        }
        // Runs even when issues were found, because validation only warns and never stops setup.
        state.configure(context, configuration)
    }

    @JvmStatic
    val isDisabled: Boolean
        get() = state.isDisabled

    @JvmStatic
    fun disable() = state.setDisabled(true)

    @JvmStatic
    fun enable() = state.setDisabled(false)

    @JvmStatic
    fun setListener(listener: EloAdListener?) = state.setListener(listener)

    @JvmStatic
    fun setShareGeoLocation(enabled: Boolean) = state.setShareGeoLocation(enabled)

    @JvmStatic
    @JvmOverloads
    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        displayPosition: AdDisplayPosition? = null,
    ): AdResult = state.loadAd(messages, contextObjects, displayPosition)

    /**
     * Unlike loadAd, this does not suspend and hands back whatever the state's preloadAd returns.
     */
    @JvmStatic
    @JvmOverloads
    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        displayPosition: AdDisplayPosition? = null,
    ) = state.preloadAd(messages, contextObjects, displayPosition)

    @JvmStatic
    fun trackRender(ad: EloAd) = state.trackRender(ad)

    @JvmStatic
    fun trackImpression(ad: EloAd) = state.trackImpression(ad)

    @JvmStatic
    fun trackClick(ad: EloAd) = state.trackClick(ad)

    @JvmStatic
    fun mediationDebugSnapshot(): EloMediationDebugSnapshot = state.mediationDebugSnapshot()

    @JvmStatic
    fun shutdown() = state.shutdown()
}
