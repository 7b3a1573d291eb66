package ad.elo.androidsdk.internal.device

/** A device location as it goes out with a request, already rounded. */
internal data class DeviceGeoLocation(
    val latitude: Double,
    val longitude: Double,
)
