package ad.elo.androidsdk.internal.ui

/**
 * Records which `ad_id`s have already fired, at most once per process.
 *
 * The ad_id is the idempotency key. The return value of [markFiredIfFirst]
 * tells callers whether the fire should proceed.
 */
internal object AdTrackingRegistry {
    private val lock = Any()
    /**
     * Grows for the life of the process unless reset() is called.
     */
    private val fired = HashSet<String>()

    /**
     * Returns `true` if this is the first call for [adId]; the caller should
     * proceed with the fire. Returns `false` if the ad was already fired — the
     * caller must not fire again.
     */
    fun markFiredIfFirst(adId: String): Boolean = synchronized(lock) {
        // HashSet.add returns true only when adId was absent, so the lock makes check and insert
        // one step and two concurrent callers cannot both get true.
        fired.add(adId)
    }

    /** Resets state. */
    fun reset() = synchronized(lock) { fired.clear() }
}
