package ad.elo.androidsdk.internal.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The opt-in location: the newest last-known fix of the device's location providers, given only
 * while sharing is on and the app holds a location permission.
 */
internal class DeviceGeoLocationProvider(context: Context) {
    private val appContext = context.applicationContext

    @Volatile
    private var sharingEnabled = false

    fun setSharingEnabled(enabled: Boolean) {
        sharingEnabled = enabled
    }

    /** [precision] decimal places; null leaves the coordinates as the device gave them. */
    fun currentGeoLocation(precision: Int?): DeviceGeoLocation? {
        if (!sharingEnabled || !hasLocationPermission()) return null
        val manager = appContext.getSystemService(LocationManager::class.java) ?: return null
        val newest = manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return null
        return DeviceGeoLocation(newest.latitude.roundTo(precision), newest.longitude.roundTo(precision))
    }

    private fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            appContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    private fun Double.roundTo(precision: Int?): Double =
        if (precision == null) this else BigDecimal.valueOf(this).setScale(precision, RoundingMode.HALF_UP).toDouble()
}
