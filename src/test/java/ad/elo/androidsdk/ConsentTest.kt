/*
 * Checks the request's consent object and the ids sent with each load. Stored IAB values and the
 * coppa flag come out as written. visitor_id survives a second configure, while session_id
 * changes.
 */
package ad.elo.androidsdk

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest : StandInTest() {

    @Test
    fun storedIabValuesAndCoppaGoOutInConsent() {
        // The values are written to the same default-preferences file that ConsentReader reads,
        // before configure and load run.
        app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE).edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_TCString", "CPtcf")
            .putString("IABTCF_AddtlConsent", "1~2.3")
            .putString("IABGPP_HDR_GppString", "DBABMA~gpp")
            .putString("IABGPP_GppSID", "2")
            .commit()
        configure(coppa = true)

        load(conversation("hiking"))

        // Numbers come back as doubles in the parsed request. tfua is 0 because only coppa was
        // set.
        assertEquals(
            mapOf(
                "coppa" to 1.0, "tfua" to 0.0, "gdpr_applies" to 1.0, "tcf_string" to "CPtcf",
                "addtl_consent" to "1~2.3", "gpp_string" to "DBABMA~gpp", "gpp_sid" to "2",
            ),
            server.requests.single()["consent"],
        )
    }

    @Test
    fun theVisitorIdOutlivesAConfigureAndTheSessionIdDoesNot() {
        configure()
        load(conversation("hiking"))
        configure()
        load(conversation("hiking"))

        // This destructuring requires at least two requests, one for each configure-then-load
        // pair.
        val (first, second) = server.requests
        assertEquals(first["visitor_id"], second["visitor_id"])
        assertNotEquals(first["session_id"], second["session_id"])
    }
}
