/*
 * Reads and writes DeviceGeo as a JSON object with the keys lat, lon and type. None of its three
 * properties has a default, so fromJson needs no presence mask or reflective constructor. Each
 * variable starts as null, is overwritten when its key appears, and goes straight to the
 * constructor. toJson writes the three keys in a fixed order, with lat and lon sharing one
 * nullable double adapter.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DeviceGeoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceGeo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("lat", "lon",
        "type")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "lat")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "type")

    /**
     * 31 is the length of GeneratedJsonAdapter(DeviceGeo): 21 + 9 + 1 characters.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("DeviceGeo").append(')') }

    override fun fromJson(reader: JsonReader): DeviceGeo {
        // Starting at null makes a missing key give the same result as an explicit JSON null, and
        // an empty object yields all three nulls.
        var lat: Double? = null
        var lon: Double? = null
        var type: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped, and a repeated key is parsed again, keeping the last
            // value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    lat = nullableDoubleAdapter.fromJson(reader)
                }
                1 -> {
                    lon = nullableDoubleAdapter.fromJson(reader)
                }
                2 -> {
                    type = nullableIntAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return DeviceGeo(
            lat = lat,
            lon = lon,
            type = type
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeviceGeo?) {
        // Only the whole value must be non-null; callers that need to write null wrap this adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        writer.beginObject()
        writer.name("lat")
        nullableDoubleAdapter.toJson(writer, value_.lat)

        writer.name("lon")
        nullableDoubleAdapter.toJson(writer, value_.lon)

        writer.name("type")
        nullableIntAdapter.toJson(writer, value_.type)

        writer.endObject()
    }
}
