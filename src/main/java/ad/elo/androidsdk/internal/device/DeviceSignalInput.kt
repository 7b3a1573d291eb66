/*
 * Carries one snapshot of device signals as nullable values, with no Android framework types.
 * equals and hashCode cover all fourteen properties, so two snapshots match only when every signal
 * matches, nulls included.
 */
package ad.elo.androidsdk.internal.device

/**
 * Raw device signals. Holds no Android framework types.
 */
data class DeviceSignalInput(
    val userAgent: String?,
    val make: String?,
    val model: String?,
    val hwv: String?,
    val os: String?,
    val osv: String?,
    val language: String?,
    val w: Int?,
    val h: Int?,
    val pxratio: Double?,
    val limitAdTracking: Boolean?,
    /** Advertising ID, or null if unavailable. */
    val advertisingId: String?,
    val vendorId: String?,
    val connectiontype: Int?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceSignalInput) return false
        // Nullable fields compare with ==, so two nulls are equal and a null never equals a set
        // value.
        return userAgent == other.userAgent && make == other.make && model == other.model &&
            hwv == other.hwv && os == other.os && osv == other.osv && language == other.language &&
            w == other.w && h == other.h && pxratio == other.pxratio &&
            limitAdTracking == other.limitAdTracking &&
            advertisingId == other.advertisingId && vendorId == other.vendorId &&
            connectiontype == other.connectiontype
    }

    /**
     * Folds the fields in the same order as equals, each step being result = 31 * result + field
     * hash, with null contributing 0.
     */
    override fun hashCode(): Int {
        var result = userAgent?.hashCode() ?: 0
        result = 31 * result + (make?.hashCode() ?: 0)
        result = 31 * result + (model?.hashCode() ?: 0)
        result = 31 * result + (hwv?.hashCode() ?: 0)
        result = 31 * result + (os?.hashCode() ?: 0)
        result = 31 * result + (osv?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        // Ints join as their own value, so w = null and w = 0 hash alike, though equals still
        // tells them apart.
        result = 31 * result + (w ?: 0)
        result = 31 * result + (h ?: 0)
        result = 31 * result + (pxratio?.hashCode() ?: 0)
        result = 31 * result + (limitAdTracking?.hashCode() ?: 0)
        result = 31 * result + (advertisingId?.hashCode() ?: 0)
        result = 31 * result + (vendorId?.hashCode() ?: 0)
        result = 31 * result + (connectiontype ?: 0)
        return result
    }
}
