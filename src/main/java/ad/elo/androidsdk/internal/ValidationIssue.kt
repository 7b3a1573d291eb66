package ad.elo.androidsdk.internal

/**
 * A single setup validation problem, described by its message.
 */
data class ValidationIssue(val message: String)
