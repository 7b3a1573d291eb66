package ad.elo.androidsdk.mediation

import android.content.Context

/**
 * A network that bids in the auction. The SDK's own adapter is one; an app adds its others
 * through [ad.elo.androidsdk.EloConfiguration.adapters], each under its own [networkId].
 */
interface AdNetworkAdapter {
    val networkId: String

    /** Starts the network's SDK; called once before its first bid. */
    suspend fun start(context: Context, consent: AdConsent)

    /** Returns this network's bid for [request], or null when it has no ad. */
    suspend fun bid(request: AdBidRequest): AdBid?

    /** Frees what the adapter holds; called on configure and shutdown, outside a coroutine. */
    fun shutdown() {}
}
