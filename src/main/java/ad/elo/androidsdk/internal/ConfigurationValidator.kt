package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.mediation.ParallelAuctionMediator

/** Finds configuration problems that would break loads later; Elo.configure logs them. */
internal object ConfigurationValidator {

    fun validate(configuration: EloConfiguration): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        if (configuration.elo.publisherId.isBlank()) issues += ValidationIssue("publisherId is blank")
        if (configuration.elo.adUnitId.isBlank()) issues += ValidationIssue("adUnitId is blank")
        configuration.baseUrl?.let { url ->
            // Retrofit refuses a base URL without the trailing slash, so every load would fail.
            if (!(url.startsWith("http://") || url.startsWith("https://")) || !url.endsWith("/")) {
                issues += ValidationIssue("baseUrl must be an http(s) URL ending in \"/\": $url")
            }
        }
        // Start-up and debug state are kept per network id.
        val ids = configuration.adapters.map { it.networkId }
        ids.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.forEach {
            issues += ValidationIssue("more than one adapter has networkId \"$it\"")
        }
        if (ParallelAuctionMediator.FIRST_PARTY_NETWORK_ID in ids) {
            issues += ValidationIssue(
                "adapter networkId \"${ParallelAuctionMediator.FIRST_PARTY_NETWORK_ID}\" is the first-party network's",
            )
        }
        configuration.geoLocationPrecision?.let {
            if (it < 0) issues += ValidationIssue("geoLocationPrecision is negative: $it")
        }
        return issues
    }
}
