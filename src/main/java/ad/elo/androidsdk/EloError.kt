package ad.elo.androidsdk

/**
 * Sealed error type surfaced by Elo SDK APIs.
 *
 * Callers see a typed, finite set of failure modes rather than raw Throwables.
 */
sealed class EloError(
    /**
     * Stable integer code identifying the kind of error.
     */
    val errorCode: Int,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    /**
     * [Elo.initialize] has not been called.
     */
    data object NotConfigured : EloError(
        errorCode = 1001,
        message = "Elo is not initialized. Call Elo.initialize() first.",
    )

    /**
     * Transport-layer failure. Wraps the underlying error and surfaces it
     * via [RuntimeException.cause].
     */
    data class NetworkError(
        public val throwable: Throwable,
    ) : EloError(
        errorCode = 1002,
        message = "Network error: ${throwable.message ?: throwable::class.simpleName}",
        cause = throwable,
    )

    /**
     * The server responded with an error. [statusCode] is the raw HTTP
     * status; [description] is an optional human-readable description.
     */
    data class ServerError(
        public val statusCode: Int,
        public val description: String?,
    ) : EloError(
        errorCode = 1003,
        message = "Server error (HTTP $statusCode): ${description ?: "Unknown"}",
    )

    /**
     * The response could not be decoded; [detail] describes why.
     */
    data class DecodingError(
        public val detail: String,
    ) : EloError(
        errorCode = 1004,
        message = "Decoding error: $detail",
    )

    /**
     * Request exceeded its timeout.
     */
    data object Timeout : EloError(
        errorCode = 1005,
        message = "Request timed out.",
    )

    /**
     * The request was cancelled.
     */
    data object Cancelled : EloError(
        errorCode = 1006,
        message = "Request was cancelled.",
    )
}
