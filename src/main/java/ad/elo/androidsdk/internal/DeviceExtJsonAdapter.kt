/*
 * Reads and writes DeviceExt as a JSON object with the single key ifv, using Moshi's nullable
 * string adapter. fromJson skips unknown keys and tracks in a one-bit mask whether ifv was
 * present. If it was, fromJson calls the ordinary constructor; otherwise it passes the mask to the
 * Kotlin default-argument constructor, which is looked up once by reflection and kept in
 * constructorRef.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceExtJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceExt>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ifv")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "ifv")

    @Volatile
    private var constructorRef: Constructor<DeviceExt>? = null

    /**
     * 31 is the length of GeneratedJsonAdapter(DeviceExt): 21 + 9 + 1 characters.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("DeviceExt").append(')') }

    override fun fromJson(reader: JsonReader): DeviceExt {
        var ifv: String? = null
        // -1 marks ifv as missing until its key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ifv = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
            }
        }
        reader.endObject()
        // The property was present: no default needed.
        if (mask0 == 0xfffffffe.toInt()) {
            // Reading ifv clears bit 0, turning -1 into 0xfffffffe, even when the JSON value is
            // null.
            return DeviceExt(
                ifv = ifv
            )
        }

        // A mask of -1 means the ifv key was absent, so the default-argument constructor applies
        // the declared default, null. An absent key and an explicit null therefore produce equal
        // objects.
        @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<DeviceExt> =
            constructorRef ?: DeviceExt::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            constructorRef = it }
        return localConstructor.newInstance(
            ifv,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeviceExt?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        // ifv is always written; whether a null value is emitted depends on the writer's
        // serializeNulls setting.
        writer.beginObject()
        writer.name("ifv")
        nullableStringAdapter.toJson(writer, value_.ifv)

        writer.endObject()
    }
}
