/*
 * Checks the device object of sent requests. It covers the fields taken from Build and the display
 * metrics, and the vendor id under ext. It checks that COPPA drops that id and sets lmt. It also
 * checks that location goes out rounded, and only while sharing is on and a location permission is
 * held.
 */
package ad.elo.androidsdk

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceSignalsTest : StandInTest() {

    @Before
    fun setUpDevice() {
        // Setup fixes ANDROID_ID and a GPS fix so the expected values are known. The fix is
        // stamped with the current time, so it is the newest last-known location.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "vendor-1")
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.42199
            longitude = -122.08405
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * The request is read with last() because the location test makes three loads in a row.
     */
    private fun sentDevice() = server.requests.last().obj("device")

    @Test
    fun aLoadDescribesTheDevice() {
        configure()
        load(conversation("hiking"))

        val device = sentDevice()
        assertEquals(android.os.Build.MANUFACTURER, device["make"])
        assertEquals(android.os.Build.MODEL, device["model"])
        assertEquals("Android", device["os"])
        assertEquals(app.resources.displayMetrics.widthPixels.toDouble(), device["w"])
        assertEquals(app.resources.displayMetrics.heightPixels.toDouble(), device["h"])
        assertEquals(mapOf("ifv" to "vendor-1"), device["ext"])
        // No source sets limitAdTracking, so lmt stays null and is left out. geo is absent because
        // sharing was not turned on.
        assertFalse("lmt" in device)
        assertFalse("geo" in device)
    }

    @Test
    fun underCoppaNoVendorIdGoesOutAndTrackingIsLimited() {
        configure(coppa = true)
        load(conversation("hiking"))

        assertFalse("ext" in sentDevice())
        assertEquals(1.0, sentDevice()["lmt"])
    }

    @Test
    fun theLocationGoesOutRoundedOnlyWhileSharedAndPermitted() {
        configure(shareGeoLocation = true)
        load(conversation("hiking"))
        // Sharing alone is not enough: the provider also needs the fine or coarse location
        // permission.
        assertFalse("no permission, no location", "geo" in sentDevice())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        load(conversation("hiking"))
        // 37.42199 and -122.08405, rounded HALF_UP to two places, give 37.42 and -122.08.
        assertEquals(mapOf("lat" to 37.42, "lon" to -122.08, "type" to 1.0), sentDevice()["geo"])

        // Turning sharing off applies from the next load, without a new configure.
        Elo.setShareGeoLocation(false)
        load(conversation("hiking"))
        assertFalse("geo" in sentDevice())
    }
}
