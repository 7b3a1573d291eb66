/*
 * Holds the SDK's process-wide runtime: configuration, network client, coroutine scope, auction
 * mediator, adapters, listener, geolocation settings and one preloaded ad. configure rebuilds this
 * graph under stateLock after tearing down the old one, and shutdown tears it down and restores
 * defaults. The load paths read these fields without the lock and return NoFill or null while they
 * are missing. Loads first check the one-slot preload cache before asking the mediator.
 * preloadGeneration stops a superseded preload from filling the cache.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import ad.elo.androidsdk.internal.device.DeviceGeoLocationProvider
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.ParallelAuctionMediator
import ad.elo.androidsdk.mediation.adapters.EloNetworkAdapter
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent
import ad.elo.androidsdk.mediation.debug.MediationDebugRecorder
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Maps raw server consent signals into the mediation [AdConsent] shape (internal bridge). */
internal fun ConsentSignals.toAdConsent(): AdConsent = AdConsent(
    coppa = coppa == 1,
    tfua = tfua == 1,
    gdprApplies = gdpr?.let { it == 1 },
    tcfString = tcf,
    addtlConsent = addtlConsent,
    gppString = gppString,
    gppSid = gppSid
)

/**
 * Process-global container for the SDK's singleton runtime state.
 *
 * Each property is annotated `@Volatile`; mutating paths (configure /
 * shutdown) hold the [stateLock] for cross-property consistency.
 */
internal class EloState(
    /**
     * Device-signals collector. Defaults to
     * [ad.elo.androidsdk.internal.device.DeviceInfo.deviceSignals].
     */
    internal val deviceSignalsProvider: suspend (Context, AdConsent, DeviceGeoLocation?) -> DeviceSignals =
        { ctx, consent, geo -> DeviceInfo.deviceSignals(ctx, consent, geo) },
    /** Factory for the geolocation provider. */
    private val geoLocationProviderFactory: (Context) -> DeviceGeoLocationProvider =
        { DeviceGeoLocationProvider(it) },
) {
    // Guards multi-field updates and the preload slot; the load paths read single fields without
    // it and rely on @Volatile.
    private val stateLock = Any()
    // Used by onMain to post listener callbacks when they are dispatched from a background thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var appContext: Context? = null
    @Volatile private var configuration: EloConfiguration? = null
    // Regenerated on every configure and handed to the first-party adapter at that moment.
    @Volatile private var sessionId: String = UUID.randomUUID().toString()
    @Volatile private var disabled: Boolean = false

    @Volatile
    private var listenerRef: WeakReference<EloAdListener>? = null

    @Volatile private var client: EloClient? = null
    @Volatile private var scope: CoroutineScope? = null
    @Volatile private var mediator: ParallelAuctionMediator? = null
    @Volatile private var registeredAdapters: List<AdNetworkAdapter> = emptyList()

    @Volatile private var preloadEntry: PreloadEntry? = null
    // Incremented by configure, preloadAd and shutdown; a preload caches its result only if the
    // counter still equals the value it captured when it started.
    @Volatile private var preloadGeneration: Long = 0L
    @Volatile private var shareGeoLocation: Boolean = false
    // Passed to the geolocation provider on each lookup; configure sets it from the configuration
    // and shutdown restores 2.
    @Volatile private var geoLocationPrecision: Int? = 2
    @Volatile private var geoLocationProvider: DeviceGeoLocationProvider? = null

    private val debugRecorder = MediationDebugRecorder()

    // True only after configure has run; shutdown sets all three fields to null.
    val isInitialized: Boolean
        get() = configuration != null && client != null && mediator != null

    val isDisabled: Boolean
        get() = disabled

    fun setDisabled(value: Boolean) {
        synchronized(stateLock) { disabled = value }
    }

    /**
     * Install a fresh SDK graph for [configuration]. Cancels any prior
     * scope / client / adapters so the new install starts clean.
     */
    fun configure(context: Context, configuration: EloConfiguration) {
        // Teardown order matters: cancel the old scope so in-flight loads and tracker jobs stop,
        // bump the generation so a still-running preload discards its ad, then release the cached
        // ad, the client and the adapters.
        synchronized(stateLock) {
            scope?.cancel()
            preloadGeneration += 1
            clearPreloadLocked()
            client?.close()
            // Each adapter shutdown is wrapped so that one throwing adapter neither skips the
            // others nor aborts configure.
            registeredAdapters.forEach { adapter ->
                runCatching { adapter.shutdown() }
                    .onFailure { EloLogger.warn("Adapter ${adapter.networkId} shutdown threw: ${it.message}") }
            }
            // Reset is recorded before the Configured event below, so the debug timeline starts
            // fresh for this install.
            debugRecorder.record(MediationDebugEvent.Reset)
            AdTrackingRegistry.reset()
            // The previous provider stops sharing before a new one is created for the new install.
            geoLocationProvider?.setSharingEnabled(false)

            // Only the application context is stored, so an Activity passed in is not retained.
            val appCtx = context.applicationContext
            this.appContext = appCtx
            this.configuration = configuration
            this.sessionId = UUID.randomUUID().toString()

            // Falls back to the release base URL when the configuration gives none.
            val baseUrl = configuration.baseUrl ?: defaultBaseUrl()
            val newClient = EloClient(baseUrl)
            this.client = newClient
            // SupervisorJob keeps one failing child, such as a tracker or preload, from cancelling
            // its siblings; the IO dispatcher fits network work.
            this.scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            this.shareGeoLocation = configuration.shareGeoLocation
            this.geoLocationPrecision = configuration.geoLocationPrecision
            val provider = geoLocationProviderFactory(appCtx)
            provider.setSharingEnabled(configuration.shareGeoLocation)
            geoLocationProvider = provider

            val firstPartyAdapter = EloNetworkAdapter(
                client = newClient,
                publisherId = configuration.elo.publisherId,
                adUnitId = configuration.elo.adUnitId,
                sessionId = sessionId,
                deviceSignalsProvider = { ctx, consent -> deviceSignalsProvider(ctx, consent, currentGeoLocation()) },
            )
            // The first-party adapter always comes first, followed by the configured adapters in
            // their given order.
            val resolvedAdapters = listOf<AdNetworkAdapter>(firstPartyAdapter) + configuration.adapters
            registeredAdapters = resolvedAdapters

            // Consent read here only serves as the mediator's default; every load reads consent
            // again and sends it in its own bid request.
            val defaultConsent = ConsentReader.read(appCtx, configuration.coppa, configuration.tfua)
                .toAdConsent()
            this.mediator = ParallelAuctionMediator(
                adapters = resolvedAdapters,
                auctionTimeoutMs = 5000L,
                context = appCtx,
                consent = defaultConsent,
                onDebugEvent = debugRecorder::record,
            )
            debugRecorder.record(
                MediationDebugEvent.Configured(
                    adapterIds = resolvedAdapters.map { it.networkId },
                    timeoutMs = 5000L,
                ),
            )
        }
    }

    fun setListener(listener: EloAdListener?) {
        synchronized(stateLock) {
            // Held weakly so the SDK doesn't retain the listener.
            listenerRef = listener?.let { WeakReference(it) }
        }
    }

    fun setShareGeoLocation(enabled: Boolean) {
        // The provider is captured inside the lock but called outside it, so the provider call
        // never runs while stateLock is held.
        val provider = synchronized(stateLock) {
            shareGeoLocation = enabled
            geoLocationProvider
        }
        provider?.setSharingEnabled(enabled)
    }

    val isSharingGeoLocation: Boolean
        get() = synchronized(stateLock) { shareGeoLocation }

    internal fun currentGeoLocation(): DeviceGeoLocation? {
        // All three values are captured in one locked read so that the enabled flag and precision
        // belong to the same provider.
        val (provider, enabled, precision) = synchronized(stateLock) {
            Triple(geoLocationProvider, shareGeoLocation, geoLocationPrecision)
        }
        // Returns null when sharing is off without consulting the provider; a null provider also
        // yields null.
        if (!enabled) return null
        return provider?.currentGeoLocation(precision)
    }

    fun hasListener(): Boolean = synchronized(stateLock) { listenerRef?.get() != null }

    /**
     * Run a single ad load. Dispatches lifecycle callbacks to the
     * registered listener and returns the result as a sealed
     * [AdResult] so callers from another dispatcher / thread can
     * `when` on it without re-running the engine.
     *
     * Cancellation: when the calling coroutine is cancelled, the
     * suspend tree underneath the mediator throws
     * `CancellationException`. Per Kotlin convention it is
     * propagated rather than converted into an [AdResult.Error]:
     * `CancellationException` is rethrown explicitly.
     */
    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition?,
    ): AdResult {
        // Public loads dispatch listener callbacks and may consume a matching preloaded ad.
        return loadAdInternal(
            messages = messages,
            contextObjects = contextObjects,
            displayPosition = displayPosition,
            dispatchCallbacks = true,
            allowPreloadCache = true,
        )
    }

    private suspend fun loadAdInternal(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition?,
        dispatchCallbacks: Boolean,
        allowPreloadCache: Boolean,
        consentOverride: AdConsent? = null,
    ): AdResult {
        // Checks run in order, disabled first, then missing configuration, context or mediator,
        // and each returns NoFill instead of throwing.
        if (disabled) return AdResult.NoFill(NoFillReason.SessionDisabled)

        val cfg = configuration ?: return AdResult.NoFill(NoFillReason.NotConfigured)
        val ctx = appContext ?: return AdResult.NoFill(NoFillReason.NotConfigured)
        val m = mediator ?: return AdResult.NoFill(NoFillReason.NotConfigured)

        // Only the last 30 turns are sent with the request.
        val turns = messages.takeLast(30)

        // preloadAd passes the consent it read at start so its cache key and bid request agree;
        // other loads read consent fresh.
        val consent = consentOverride ?: ConsentReader.read(ctx, cfg.coppa, cfg.tfua).toAdConsent()
        // The key holds only the truncated turns, so two conversations that differ only before
        // their last 30 messages produce equal keys.
        val preloadKey = PreloadKey(
            messages = turns,
            contextObjects = contextObjects,
            displayPosition = displayPosition,
            consent = consent,
        )

        if (allowPreloadCache) {
            // Take-and-clear under the lock: a matching entry goes to exactly one caller and is
            // not released, because that caller now owns the ad; a mismatch leaves the entry
            // cached.
            val cached = synchronized(stateLock) {
                val entry = preloadEntry
                if (entry != null && entry.key == preloadKey) {
                    preloadEntry = null
                    entry
                } else {
                    null
                }
            }
            if (cached != null) {
                if (dispatchCallbacks) dispatchLoad(cached.ad)
                // A cache hit returns the eCpm and network id recorded when the preload won,
                // without contacting the mediator.
                return AdResult.Loaded(cached.ad, cached.eCpm, cached.networkId)
            }
        }

        // The 5000 ms timeout matches the auction timeout given to the mediator in configure.
        val bidRequest = AdBidRequest(
            messages = turns,
            contextObjects = contextObjects,
            adUnitId = cfg.elo.adUnitId,
            consent = consent,
            timeoutMs = 5000L,
            displayPosition = displayPosition,
        )
        val result = try {
            m.loadAd(bidRequest)
        } catch (e: CancellationException) {
            // Coroutine cancellation MUST propagate so structured
            // concurrency callers (withTimeout, parent job cancel)
            // observe the expected exception.
            throw e
        } catch (t: Throwable) {
            // Any other throwable is logged, mapped by classifyError, reported to the listener
            // when dispatching is on, and returned as AdResult.Error.
            EloLogger.error("loadAd failed", t)
            val error = classifyError(t)
            if (dispatchCallbacks) dispatchFail(error)
            return AdResult.Error(error)
        }
        // An Error produced by the mediator is dispatched the same way as a thrown one, while
        // NoFill returns without any callback.
        when (result) {
            is AdResult.Loaded -> {
                if (dispatchCallbacks) dispatchLoad(result.ad)
            }
            is AdResult.NoFill -> {
                // Silent — no listener dispatch on no-fill.
            }
            is AdResult.Error -> if (dispatchCallbacks) dispatchFail(result.error)
        }
        return result
    }

    /** Map a caught throwable to an [EloError]. */
    private fun classifyError(t: Throwable): EloError = when (t) {
        is EloError -> t
        is TimeoutCancellationException -> EloError.Timeout
        is CancellationException -> EloError.Cancelled
        else -> EloError.NetworkError(t)
    }

    /**
     * Fire a load and return a [kotlinx.coroutines.Deferred] handle.
     * Callback dispatch is skipped — the caller decides the outcome.
     */
    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition?,
    ): Deferred<AdResult>? {
        // Returns null, starting no work, when configure has not run or shutdown has cleared the
        // state.
        val s = scope ?: return null
        val cfg = configuration ?: return null
        val ctx = appContext ?: return null
        // Consent is read once so the cache key and the load it guards use identical consent.
        val consent = ConsentReader.read(ctx, cfg.coppa, cfg.tfua).toAdConsent()
        val key = PreloadKey(
            messages = messages.takeLast(30),
            contextObjects = contextObjects,
            displayPosition = displayPosition,
            consent = consent,
        )
        // Bumping the generation and clearing the slot in one locked step invalidates every
        // earlier preload: a finished one is released now, a running one will release its ad on
        // completion.
        val generation = synchronized(stateLock) {
            preloadGeneration += 1
            clearPreloadLocked()
            preloadGeneration
        }
        // Runs on the SDK scope, so configure or shutdown cancels it; the caller gets the result
        // from the Deferred and no listener callback fires.
        return s.async {
            // The cache is bypassed so a preload never consumes the entry it is meant to replace.
            val result = loadAdInternal(
                messages = messages,
                contextObjects = contextObjects,
                displayPosition = displayPosition,
                dispatchCallbacks = false,
                allowPreloadCache = false,
                consentOverride = consent,
            )
            if (result is AdResult.Loaded) {
                synchronized(stateLock) {
                    // Example: preload A captures generation 5, then preload B bumps it to 6
                    // before A finishes, so A releases its ad and only B's result is cached.
                    if (generation == preloadGeneration) {
                        clearPreloadLocked()
                        preloadEntry = PreloadEntry(
                            key = key,
                            ad = result.ad,
                            eCpm = result.eCpm,
                            networkId = result.networkId,
                        )
                    } else {
                        // A superseded preload releases its ad here but still returns its Loaded
                        // result through the Deferred.
                        result.ad.releaseResources()
                    }
                }
            }
            result
        }
    }

    /**
     * Return the current snapshot of the auction-timeline recorder.
     */
    fun mediationDebugSnapshot(): EloMediationDebugSnapshot = debugRecorder.currentSnapshot()

    // -- Listener dispatch (always main thread; no-op if listener null) --

    fun dispatchLoad(ad: EloAd) {
        onMain { it.onAdDidLoad(ad) }
    }

    fun dispatchFail(error: EloError) {
        onMain { it.onAdDidFail(error) }
    }

    fun dispatchImpression(ad: EloAd) {
        onMain { it.onAdDidTrackImpression(ad) }
    }

    fun dispatchClick(ad: EloAd) {
        onMain { it.onAdDidReceiveClick(ad) }
    }

    // Render is tracked without any listener callback, unlike impression and click.
    fun trackRender(ad: EloAd) {
        fireTracker { ad.tracker.trackRender() }
    }

    fun trackImpression(ad: EloAd) {
        // The tracker call is launched asynchronously, so the listener callback can run before the
        // tracking request completes.
        fireTracker { ad.tracker.trackImpression() }
        dispatchImpression(ad)
    }

    fun trackClick(ad: EloAd) {
        fireTracker { ad.tracker.trackClick() }
        dispatchClick(ad)
    }

    fun shutdown() {
        // Performs the same teardown as configure, then returns every field to its unconfigured
        // default, so isInitialized becomes false and loads return NoFill with NotConfigured.
        synchronized(stateLock) {
            scope?.cancel()
            preloadGeneration += 1
            clearPreloadLocked()
            client?.close()
            registeredAdapters.forEach { adapter ->
                runCatching { adapter.shutdown() }
                    .onFailure { EloLogger.warn("Adapter ${adapter.networkId} shutdown threw: ${it.message}") }
            }
            geoLocationProvider?.setSharingEnabled(false)
            geoLocationProvider = null
            shareGeoLocation = false
            geoLocationPrecision = 2
            scope = null
            client = null
            configuration = null
            mediator = null
            registeredAdapters = emptyList()
            listenerRef = null
            // Clearing the flag means a later configure starts enabled.
            disabled = false
            debugRecorder.record(MediationDebugEvent.Reset)
            AdTrackingRegistry.reset()
        }
    }

    /** Launch a tracker call on the SDK scope, ignoring failures. */
    private inline fun fireTracker(crossinline block: suspend () -> Unit) {
        // Does nothing before configure or after shutdown; an exception thrown by the block is
        // captured by runCatching and ignored.
        val s = scope ?: return
        s.launch { runCatching { block() } }
    }

    private inline fun onMain(crossinline block: (EloAdListener) -> Unit) {
        // The weak reference is resolved under the lock; if the listener was never set or has been
        // collected, nothing is dispatched.
        val listener = synchronized(stateLock) { listenerRef?.get() } ?: return
        // On the main thread the callback runs synchronously; from any other thread it is posted
        // and runs later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block(listener)
        else mainHandler.post { block(listener) }
    }

    private fun defaultBaseUrl(): String = BASE_URL_RELEASE

    /**
     * Caller MUST hold [stateLock]. Releases the cached preloaded
     * ad (if any) and clears the slot.
     */
    private fun clearPreloadLocked() {
        // Only an ad still held in the slot is released; an ad already handed out by a cache hit
        // has left the slot and is untouched.
        val entry = preloadEntry ?: return
        preloadEntry = null
        entry.ad.releaseResources()
    }

    // Stores eCpm and network id alongside the ad so a cache hit can rebuild the same Loaded
    // result.
    private data class PreloadEntry(
        val key: PreloadKey,
        val ad: EloAd,
        val eCpm: Double,
        val networkId: String,
    )

    // Data-class equality over all four fields decides a cache hit, with lists compared element by
    // element; any change in messages, context objects, position or consent misses.
    private data class PreloadKey(
        val messages: List<ChatMessage>,
        val contextObjects: List<ContextObject>,
        val displayPosition: AdDisplayPosition?,
        val consent: AdConsent,
    )

    private companion object {
        const val BASE_URL_DEBUG = "https://dev-api.adserver.example/v1/"
        const val BASE_URL_RELEASE = "https://api.adserver.example/v1/"
    }
}
