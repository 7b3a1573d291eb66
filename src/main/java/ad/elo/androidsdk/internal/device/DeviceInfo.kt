/*
 * Builds the request's device object for one load. collect reads build constants, display metrics,
 * ANDROID_ID and the active network into a DeviceSignalInput, and toSignals maps that onto
 * DeviceSignals. When COPPA or TFUA applies, toSignals drops the identifiers and limits tracking.
 * It attaches the location only if the caller passes one. Nothing is cached, so each call reads
 * the current screen size and network.
 */
package ad.elo.androidsdk.internal.device

import ad.elo.androidsdk.internal.DeviceExt
import ad.elo.androidsdk.internal.DeviceGeo
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.mediation.AdConsent
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import java.util.Locale

/** Collects the request's `device` object. */
internal object DeviceInfo {

    /**
     * The location arrives already rounded by its caller. A null geo leaves the geo field out of
     * the request.
     */
    suspend fun deviceSignals(context: Context, consent: AdConsent, geo: DeviceGeoLocation?): DeviceSignals =
        collect(context).toSignals(consent, geo)

    private fun collect(context: Context): DeviceSignalInput {
        // Width and height are taken in pixels, and density becomes pxratio. For example, a
        // density of 2.75 goes out as pxratio 2.75.
        val metrics = context.resources.displayMetrics
        return DeviceSignalInput(
            userAgent = System.getProperty("http.agent"),
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            hwv = Build.HARDWARE,
            os = "Android",
            osv = Build.VERSION.RELEASE,
            language = Locale.getDefault().language,
            w = metrics.widthPixels,
            h = metrics.heightPixels,
            pxratio = metrics.density.toDouble(),
            // No package served here gives the advertising id or its limit-ad-tracking flag.
            limitAdTracking = null,
            advertisingId = null,
            // Android scopes ANDROID_ID to the app's signing key: a vendor id.
            vendorId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            connectiontype = connectionType(context),
        )
    }

    /** OpenRTB connection types: 1 ethernet, 2 wifi, 3 cellular, 0 unknown. */
    private fun connectionType(context: Context): Int {
        // A missing ConnectivityManager or missing network capabilities both report 0.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return 0
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return 0
        // The transports are tested in this order, so a network that reports both ethernet and
        // wifi comes out as 1.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
    }

    // Under COPPA or TFUA no device identifier goes out and tracking is limited.
    private fun DeviceSignalInput.toSignals(consent: AdConsent, geo: DeviceGeoLocation?): DeviceSignals {
        // When restricted, lmt is forced to 1 and ifa and ext are dropped. Otherwise lmt follows
        // limitAdTracking, which collect always leaves null, so lmt is null and is not sent.
        // Example: coppa true and tfua false give lmt 1 and no ext, which DeviceSignalsTest
        // checks.
        val restricted = consent.coppa || consent.tfua
        return DeviceSignals(
            ua = userAgent,
            make = make,
            model = model,
            hwv = hwv,
            os = os,
            osv = osv,
            language = language,
            w = w,
            h = h,
            pxratio = pxratio,
            lmt = if (restricted) 1 else limitAdTracking?.let { if (it) 1 else 0 },
            ifa = advertisingId.takeUnless { restricted },
            connectiontype = connectiontype,
            geo = geo?.let { DeviceGeo(lat = it.latitude, lon = it.longitude, type = 1) },
            ext = vendorId?.takeUnless { restricted }?.let { DeviceExt(ifv = it) },
        )
    }
}
