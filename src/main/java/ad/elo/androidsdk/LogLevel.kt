package ad.elo.androidsdk

/**
 * Log verbosity levels for the Elo SDK. Levels are ordered by priority
 * (higher number = more verbose).
 */
public enum class LogLevel(public val priority: Int) {
    /**
     * Priorities run 0 to 4 in declaration order, so each ordinal equals its priority.
     */
    None(priority = 0),
    Error(priority = 1),
    Warn(priority = 2),
    Info(priority = 3),
    Debug(priority = 4),
}
