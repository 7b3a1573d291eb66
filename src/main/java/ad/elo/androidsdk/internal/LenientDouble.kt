package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonQualifier

/**
 * Marks a Double field that is read leniently: JSON null, non-numeric values
 * and numbers that don't parse to a finite Double become null instead of
 * failing the whole response.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
internal annotation class LenientDouble
