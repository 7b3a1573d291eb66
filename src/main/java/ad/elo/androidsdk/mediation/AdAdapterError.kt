/*
 * Defines a closed set of adapter failures, each an Exception with a fixed snake_case label, so
 * callers can match on the subtype or read the label without parsing the message.
 */
package ad.elo.androidsdk.mediation

/** Adapter-level error. [label] is the snake_case identifying token. */
sealed class AdAdapterError(
    val label: String,
    message: String,
) : Exception(message) {
    /**
     * Only NotStarted and Timeout are singletons with fixed messages; every other case uses the
     * caller's detail as its message.
     */
    object NotStarted : AdAdapterError("not_started", "Adapter SDK has not finished starting.")
    class InvalidConfiguration(detail: String) : AdAdapterError("invalid_configuration", detail)
    class InvalidRequest(detail: String) : AdAdapterError("invalid_request", detail)
    class InvalidCreative(detail: String) : AdAdapterError("invalid_creative", detail)
    class Network(detail: String) : AdAdapterError("network", detail)
    object Timeout : AdAdapterError("timeout", "Adapter timed out.")
    class Underlying(detail: String) : AdAdapterError("underlying", detail)
}
