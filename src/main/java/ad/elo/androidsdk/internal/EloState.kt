package ad.elo.androidsdk.internal

import ad.elo.androidsdk.mediation.AdConsent

/** Maps raw server consent signals into the mediation [AdConsent] shape (internal bridge). */
internal fun ConsentSignals.toAdConsent(): AdConsent = AdConsent(
    coppa = coppa == 1,
    tfua = tfua == 1,
    gdpr = gdpr?.let { it == 1 },
    tcfConsent = tcf,
    addtlConsent = addtlConsent,
    gpp = gppString,
    gppSid = gppSid
)
