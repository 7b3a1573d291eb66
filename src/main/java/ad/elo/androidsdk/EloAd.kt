/*
 * Holds one loaded ad's public content with internal click, tracking and rendering hooks, plus a
 * release callback that runs at most once even when release is called concurrently.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.AdTracker

/** A loaded native ad. */
data class EloAd(
    val id: String,
    val title: String,
    val description: String?,
    val imageUrl: String?,
    // Internal members
    internal val clickUrl: String,
    internal val tracker: AdTracker,
    internal val renderer: AdRenderer? = null,
    internal val onRelease: (() -> Unit)? = null,
) {
    private val releaseLock = Any()
    /**
     * Body properties are left out of equals and copy, so a copy starts unreleased and can run
     * onRelease again.
     */
    private var released = false

    /** Runs the release callback once; later calls do nothing. */
    fun release() {
        // Checking and setting the flag under the lock lets only one caller obtain the callback.
        val callback = synchronized(releaseLock) {
            if (released) return
            released = true
            onRelease
        }
        // Invoked after leaving the lock, so callback work never holds releaseLock.
        callback?.invoke()
    }

    internal fun releaseResources() {
        release()
    }
}
