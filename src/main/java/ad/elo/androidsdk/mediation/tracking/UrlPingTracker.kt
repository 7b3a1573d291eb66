/*
 * Reports an ad's render, impression and click events by handing stored URLs to the injected
 * suspend pinger.
 */
package ad.elo.androidsdk.mediation.tracking

internal class UrlPingTracker(
    private val renderUrl: String,
    private val impressionUrl: String,
    private val clickUrls: List<String>,
    private val pinger: suspend (String) -> Unit
) : AdTracker {

    override suspend fun trackRender() {
        pinger(renderUrl)
    }

    override suspend fun trackImpression() {
        pinger(impressionUrl)
    }

    override suspend fun trackClick() {
        // Click URLs are pinged in list order, each call awaited before the next; an empty list
        // pings nothing.
        clickUrls.forEach { url -> pinger(url) }
    }
}
