/*
 * Lazily builds one process-wide Coil ImageLoader with an SVG decoder registered, and returns that
 * same loader on later calls.
 */
package ad.elo.androidsdk.internal.ui

import android.content.Context
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder

internal object AdImageLoader {

    @Volatile
    private var instance: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        instance?.let { return it }
        // The volatile read above skips locking once the loader is built, and the second null
        // check inside synchronized stops two threads from each building a loader.
        return synchronized(this) {
            instance ?: run {
                val app = context.applicationContext
                val imageLoader = ImageLoader.Builder(app)
                    .components(
                        ComponentRegistry.Builder()
                            .add(SvgDecoder.Factory())
                            .build()
                    )
                    .build()
                instance = imageLoader
                imageLoader
            }
        }
    }
}
