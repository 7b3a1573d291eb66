package ad.elo.androidsdk.internal

import android.content.Context

/**
 * Reads the IAB TCF / GPP values that a consent tool stored in the app's default shared
 * preferences. Read fresh on every call, so a consent change shows on the next request.
 */
internal object ConsentReader {

    fun read(context: Context, coppa: Boolean, tfua: Boolean): ConsentSignals {
        val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        // An absent key stays null: unknown, not "no".
        return ConsentSignals(
            coppa = if (coppa) 1 else 0,
            tfua = if (tfua) 1 else 0,
            gdpr = if (prefs.contains("IABTCF_gdprApplies")) prefs.getInt("IABTCF_gdprApplies", 0) else null,
            tcf = prefs.getString("IABTCF_TCString", null),
            addtlConsent = prefs.getString("IABTCF_AddtlConsent", null),
            gppString = prefs.getString("IABGPP_HDR_GppString", null),
            gppSid = prefs.getString("IABGPP_GppSID", null),
        )
    }
}
