package ad.elo.androidsdk.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson
import kotlin.math.abs

internal object LenientDoubleAdapter {

    @FromJson
    @LenientDouble
    fun fromJson(reader: JsonReader): Double? = when (reader.peek()) {
        JsonReader.Token.NULL -> {
            reader.nextNull<Unit>()
            null
        }
        JsonReader.Token.NUMBER -> {
            // Reading as text lets out-of-range values be mapped to null instead of failing. For
            // example, "1e400" parses to Infinity and yields null.
            // Values that overflow to Infinity or parse as NaN are treated as null.
            reader.nextString().toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }
        }
        else -> {
            // Strings, booleans, objects and arrays are consumed whole so the reader stays aligned
            // for the next field.
            reader.skipValue()
            null
        }
    }

    @ToJson
    fun toJson(@LenientDouble value: Double?): Double? = value

}
