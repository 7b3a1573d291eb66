package ad.elo.androidsdk.mediation

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AdapterStartupCoordinator {
    private val mapLock = Any()
    private val mutexes = mutableMapOf<String, Mutex>()
    // Starts of different networks run at once, so these two are shared across threads.
    private val started = ConcurrentHashMap.newKeySet<String>()
    private val failed = ConcurrentHashMap<String, Throwable>()

    suspend fun start(
        adapter: AdNetworkAdapter,
        context: Context,
        consent: AdConsent,
    ) {
        // One Mutex per networkId serializes starts of the same network only.
        val mutex = synchronized(mapLock) {
            mutexes.getOrPut(adapter.networkId) { Mutex() }
        }
        mutex.withLock {
            // Callers queued behind a successful start return without starting again.
            if (adapter.networkId in started) return
            // A network that failed once keeps failing with the same error.
            failed[adapter.networkId]?.let { throw it }
            try {
                adapter.start(context, consent)
                started += adapter.networkId
            } catch (cause: Throwable) {
                // A cancelled start is not recorded, so a later call retries it.
                if (cause !is CancellationException) {
                    failed[adapter.networkId] = cause
                }
                throw cause
            }
        }
    }
}
