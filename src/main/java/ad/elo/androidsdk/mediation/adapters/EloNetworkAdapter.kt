/*
 * Turns an AdBidRequest into an Elo ad request and wraps the returned creative as an EloAd inside
 * an AdBid for the mediated auction. start must run before bid, because bid reads the application
 * context that start stores. bid gathers the visitor id and device signals, maps chat messages,
 * context objects and consent to wire types, calls the client, and attaches a tracker to the ad.
 * Failures reach the caller as AdAdapterError, while coroutine cancellation passes through
 * unchanged.
 */
package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.internal.AdRequest
import ad.elo.androidsdk.internal.ApiChatMessage
import ad.elo.androidsdk.internal.ApiContextObject
import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.EloClient
import ad.elo.androidsdk.internal.VisitorId
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.mediation.AdAdapterError
import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.ParallelAuctionMediator
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker

import android.content.Context

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Elo's own mediated [AdNetworkAdapter], wrapping [EloClient.requestAd]. The creative's
 * render, impression and click trackers are handed to a [UrlPingTracker] that fires them
 * through [EloClient.pingUrl].
 *
 * The visitor id and the device signals come from [visitorIdProvider] and
 * [deviceSignalsProvider], which default to [VisitorId.get] and [DeviceInfo.deviceSignals].
 */
internal class EloNetworkAdapter(
    override val networkId: String = ParallelAuctionMediator.FIRST_PARTY_NETWORK_ID,
    private val client: EloClient,
    private val publisherId: String,
    private val adUnitId: String,
    private val sessionId: String,
    private val visitorIdProvider: suspend (Context) -> String = { VisitorId.get(it) },
    private val deviceSignalsProvider: suspend (Context, AdConsent) -> DeviceSignals? =
        { ctx, consent -> DeviceInfo.deviceSignals(ctx, consent, null) },
) : AdNetworkAdapter {

    // Set only by start and null until then; it holds the application context rather than the
    // caller's context, so a shorter-lived context such as an Activity is not retained.
    private var appContext: Context? = null

    override suspend fun start(context: Context, consent: AdConsent) {
        appContext = context.applicationContext
    }

    override suspend fun bid(request: AdBidRequest): AdBid? {
        // This check sits outside the try, so NotStarted is thrown directly and is not mapped.
        val ctx = appContext ?: throw AdAdapterError.NotStarted
        // Any failure from the providers, the client or object building inside this block is
        // mapped by the catch below.
        return try {
            val visitorId = visitorIdProvider(ctx)
            val deviceSignals = deviceSignalsProvider(ctx, request.consent)
            // Each role is sent as its enum name in lowercase, so a role named USER becomes
            // "user"; a null display position stays null.
            val body = AdRequest(
                publisherId = publisherId,
                adUnitId = adUnitId,
                sessionId = sessionId,
                visitorId = visitorId,
                messages = request.messages.map { ApiChatMessage(role = it.role.name.lowercase(), content = it.content) },
                context = request.contextObjects.map { ApiContextObject(type = it.type, objectDescription = it.description) },
                displayPosition = request.displayPosition?.rawValue,
                consent = request.consent.toSignals(),
                device = deviceSignals,
            )
            // A null response, or a response with no ad, yields no bid rather than an error.
            val response = client.requestAd(body) ?: return null
            val creative = response.ad ?: return null
            // Prefer the response's click trackers; fall back to the click URL alone when
            // there are none.
            val clickTrackers = creative.clickTrackers?.ifEmpty { null } ?: listOf(creative.clickUrl)
            // The pinger lambda captures this adapter's client, so tracker pings go through the
            // same client that served the ad.
            val tracker = UrlPingTracker(
                renderUrl = creative.renderUrl,
                impressionUrl = creative.impressionUrl,
                clickUrls = clickTrackers,
                pinger = { client.pingUrl(it) },
            )
            val ad = EloAd(
                id = creative.id,
                title = creative.title,
                description = creative.description,
                imageUrl = creative.imageUrl,
                clickUrl = creative.clickUrl,
                tracker = tracker,
            )
            // A missing, non-finite or negative eCPM counts as 0.
            val ecpm = response.ecpm
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?: 0.0
            // The bid is tagged with this adapter's networkId, which defaults to the first-party
            // id.
            AdBid(networkId = networkId, eCpm = ecpm, ad = ad)
        } catch (t: Throwable) {
            // Cancellation is rethrown as is; without this check a cancelled bid would be wrapped
            // as Underlying and not stop the coroutine.
            if (t is CancellationException) throw t
            throw t.toAdAdapterError()
        }
    }

    // An existing AdAdapterError is kept, an IOException becomes Network, and anything else
    // becomes Underlying; a message-less IllegalStateException, for example, yields
    // "IllegalStateException".
    private fun Throwable.toAdAdapterError(): AdAdapterError = when (this) {
        is AdAdapterError -> this
        is IOException -> AdAdapterError.Network(message ?: "I/O error")
        else -> AdAdapterError.Underlying(message ?: this::class.java.simpleName)
    }

    /**
     * Converts [this] into the wire [ConsentSignals] object, with the boolean flags
     * encoded as 0/1.
     */
    private fun AdConsent.toSignals(): ConsentSignals = ConsentSignals(
        coppa = if (coppa) 1 else 0,
        tfua = if (tfua) 1 else 0,
        // Stays null when it is unknown whether GDPR applies.
        gdpr = gdprApplies?.let { if (it) 1 else 0 },
        tcf = tcfString,
        addtlConsent = addtlConsent,
        gppString = gppString,
        gppSid = gppSid,
    )
}
