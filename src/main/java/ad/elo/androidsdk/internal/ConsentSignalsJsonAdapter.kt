/*
 * Converts ConsentSignals to and from a JSON object with Moshi, mapping seven JSON keys such as
 * gdpr_applies and tcf_string onto properties with different names. fromJson accepts the keys in
 * any order and records in a bit mask which properties the JSON supplied. If every key was
 * present, it uses the plain constructor. Otherwise it uses the Kotlin default-argument
 * constructor, which is looked up by reflection once and cached in constructorRef. toJson always
 * writes the same seven keys in a fixed order, and the three delegate adapters from the given
 * Moshi instance are reused on every call.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConsentSignalsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConsentSignals>() {
    /**
     * selectName returns the index of a key in this list, so this order must match branches 0 to 6
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("coppa", "tfua",
        "gdpr_applies", "tcf_string", "addtl_consent", "gpp_string", "gpp_sid")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "coppa")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "gdpr")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "tcf")

    @Volatile
    private var constructorRef: Constructor<ConsentSignals>? = null

    /**
     * 36 is the exact length of GeneratedJsonAdapter(ConsentSignals): 21 + 14 + 1 characters.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ConsentSignals").append(')') }

    override fun fromJson(reader: JsonReader): ConsentSignals {
        var coppa: Int? = 0
        var tfua: Int? = 0
        var gdpr: Int? = null
        var tcf: String? = null
        var addtlConsent: String? = null
        var gppString: String? = null
        var gppSid: String? = null
        // Bit i stays set while property i has not been read; starting at -1 marks all seven as
        // missing.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice is read twice, and the later value wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // coppa and tfua are non-nullable, so a JSON null aborts the parse with an
                    // error naming the property and its key instead of storing null.
                    coppa = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("coppa", "coppa", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    tfua = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("tfua", "tfua", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    // An explicit JSON null still clears the bit, so the object gets null rather
                    // than whatever default the constructor declares for gdpr.
                    gdpr = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    tcf = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    addtlConsent = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    gppString = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    gppSid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
            }
        }
        reader.endObject()
        // All seven properties present: no defaults needed.
        if (mask0 == 0xffffff80.toInt()) {
            // With all seven keys read, bits 0 to 6 are cleared: -1 without 0x7f is 0xffffff80,
            // and the casts cannot fail because coppa and tfua were both read non-null.
            @Suppress("UNCHECKED_CAST")
            return ConsentSignals(
                coppa = coppa as Int,
                tfua = tfua as Int,
                gdpr = gdpr,
                tcf = tcf,
                addtlConsent = addtlConsent,
                gppString = gppString,
                gppSid = gppSid
            )
        }

        // If only coppa and gdpr_applies were read, the mask is 0xfffffffa. Its set bits 1, 3, 4,
        // 5 and 6 make the constructor use its own defaults for those properties and ignore the
        // values passed, such as the placeholder 0 for tfua.
        @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<ConsentSignals> =
            constructorRef ?: ConsentSignals::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaObjectType, String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            constructorRef = it }
        // The trailing null fills the DEFAULT_CONSTRUCTOR_MARKER parameter, which exists only to
        // give this constructor a distinct signature.
        return localConstructor.newInstance(
            coppa,
            tfua,
            gdpr,
            tcf,
            addtlConsent,
            gppString,
            gppSid,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ConsentSignals?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        // All seven keys are written every time; whether a null property appears depends on the
        // writer's serializeNulls setting.
        writer.beginObject()
        writer.name("coppa")
        intAdapter.toJson(writer, value_.coppa)

        writer.name("tfua")
        intAdapter.toJson(writer, value_.tfua)

        writer.name("gdpr_applies")
        nullableIntAdapter.toJson(writer, value_.gdpr)

        writer.name("tcf_string")
        nullableStringAdapter.toJson(writer, value_.tcf)

        writer.name("addtl_consent")
        nullableStringAdapter.toJson(writer, value_.addtlConsent)

        writer.name("gpp_string")
        nullableStringAdapter.toJson(writer, value_.gppString)

        writer.name("gpp_sid")
        nullableStringAdapter.toJson(writer, value_.gppSid)

        writer.endObject()
    }
}
