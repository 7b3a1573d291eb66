package ad.elo.androidsdk.internal

import ad.elo.androidsdk.LogLevel
import android.util.Log

/**
 * SDK-private log sink, gated by the configured `LogLevel`.
 *
 * Emits via [android.util.Log] under a fixed `Elo` tag; categories map to
 * Log priorities: debug → Log.d, info → Log.i, warn → Log.w, error → Log.e.
 *
 * Filtering compares priority discriminants — an entry is emitted when the
 * configured level is at least as loud as the entry's level, so `None`
 * silences everything and `Debug` passes everything.
 */
internal object EloLogger {

    private const val TAG = "Elo"

    /**
     * The minimum level that is emitted. Defaults to [LogLevel.Warn].
     */
    @Volatile
    var level: LogLevel = LogLevel.Warn

    fun debug(message: String) {
        if (shouldLog(LogLevel.Debug)) Log.d(TAG, message)
    }

    fun info(message: String) {
        if (shouldLog(LogLevel.Info)) Log.i(TAG, message)
    }

    fun warn(message: String) {
        if (shouldLog(LogLevel.Warn)) Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (shouldLog(LogLevel.Error)) {
            if (throwable != null) Log.e(TAG, message, throwable)
            else Log.e(TAG, message)
        }
    }

    fun shouldLog(at: LogLevel): Boolean {
        // An entry tagged None is never emitted, whatever the configured level.
        if (at == LogLevel.None) return false
        // An entry passes when its priority does not exceed the configured level's, so a larger
        // configured priority lets more categories through.
        return at.priority <= level.priority
    }
}
