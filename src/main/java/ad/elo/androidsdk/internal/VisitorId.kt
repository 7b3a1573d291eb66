package ad.elo.androidsdk.internal

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A random visitor id, made on first use and kept in the SDK's own shared preferences, so it
 * stays the same across loads, configures and process restarts.
 */
internal object VisitorId {
    private const val PREFS = "ad.elo.androidsdk"
    private const val KEY = "visitor_id"

    suspend fun get(context: Context): String = withContext(Dispatchers.IO) {
        // The lock keeps two first calls from making two ids.
        synchronized(this@VisitorId) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY, it).commit()
            }
        }
    }
}
