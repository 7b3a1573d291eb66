/*
 * Converts AdRequest to and from JSON with Moshi, using per-type adapters built once in the
 * constructor. fromJson reads the object's fields in any order into locals, matching each name by
 * its position in options, and records in a bitmask which optional fields appeared. It then builds
 * the result through the public constructor when every optional field was seen, or otherwise
 * through a defaults constructor found by reflection and cached in constructorRef. toJson writes
 * all nine fields in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AdRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AdRequest>() {
  /**
   * The index of each name here is the branch number that selectName returns in fromJson, so
   * reordering this list means renumbering the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("publisher_id", "ad_unit_id",
      "session_id", "visitor_id", "messages", "context", "display_position", "consent", "device")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "publisherId")

  private val nullableListOfApiChatMessageAdapter: JsonAdapter<List<ApiChatMessage>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiChatMessage::class.java),
      emptySet(), "messages")

  private val nullableListOfApiContextObjectAdapter: JsonAdapter<List<ApiContextObject>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiContextObject::class.java),
      emptySet(), "context")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "displayPosition")

  private val nullableConsentSignalsAdapter: JsonAdapter<ConsentSignals?> =
      moshi.adapter(ConsentSignals::class.java, emptySet(), "consent")

  private val nullableDeviceSignalsAdapter: JsonAdapter<DeviceSignals?> =
      moshi.adapter(DeviceSignals::class.java, emptySet(), "device")

  @Volatile
  private var constructorRef: Constructor<AdRequest>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("AdRequest").append(')')
    }

  public override fun fromJson(reader: JsonReader): AdRequest {
    var publisherId: String? = null
    var adUnitId: String? = null
    var sessionId: String? = null
    var visitorId: String? = null
    var messages: List<ApiChatMessage>? = null
    var context: List<ApiContextObject>? = null
    var displayPosition: String? = null
    var consent: ConsentSignals? = null
    var device: DeviceSignals? = null
    // Every bit starts set, and reading an optional field clears its own bit, from messages at bit
    // 4 through device at bit 8, so a bit still set means that field was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
        // A required field that is present but null fails here with unexpectedNull, while an
        // absent one fails later with missingProperty; a repeated name overwrites the earlier
        // value.
        0 -> publisherId = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("publisherId", "publisher_id", reader)
        1 -> adUnitId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adUnitId",
            "ad_unit_id", reader)
        2 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "session_id", reader)
        3 -> visitorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitorId",
            "visitor_id", reader)
        4 -> {
          messages = nullableListOfApiChatMessageAdapter.fromJson(reader)
          // Clears bit 4 (0x10); an explicit JSON null still counts as present.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          context = nullableListOfApiContextObjectAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          displayPosition = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          consent = nullableConsentSignalsAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          device = nullableDeviceSignalsAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffe0f is -1 with bits 4 to 8 cleared, meaning all five optional names were seen. For
    // example, if only messages is present, the mask is 0xffffffef, which fails this test, so the
    // reflective path runs with bits 5 to 8 still set.
    if (mask0 == 0xfffffe0f.toInt()) {
      // All parameters with defaults are present, use the public constructor.
      return AdRequest(
          publisherId = publisherId ?: throw Util.missingProperty("publisherId", "publisher_id",
              reader),
          adUnitId = adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
          sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
          visitorId = visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
          messages = messages,
          context = context,
          displayPosition = displayPosition,
          consent = consent,
          device = device
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AdRequest> = this.constructorRef ?:
          AdRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, List::class.java, List::class.java,
          String::class.java, ConsentSignals::class.java, DeviceSignals::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // The required values are null-checked before the call, mask0 tells the constructor which
      // parameters to fill with their declared defaults, and the trailing null fills the marker
      // parameter.
      return localConstructor.newInstance(
          publisherId ?: throw Util.missingProperty("publisherId", "publisher_id", reader),
          adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
          sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
          visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
          messages,
          context,
          displayPosition,
          consent,
          device,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AdRequest?) {
    if (value_ == null) {
      // Callers that need to write a null AdRequest wrap this adapter with nullSafe() instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("publisher_id")
    stringAdapter.toJson(writer, value_.publisherId)
    writer.name("ad_unit_id")
    stringAdapter.toJson(writer, value_.adUnitId)
    writer.name("session_id")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.name("visitor_id")
    stringAdapter.toJson(writer, value_.visitorId)
    // Optional fields are always given a name here, but whether a null value is actually emitted
    // depends on the writer's serializeNulls setting.
    writer.name("messages")
    nullableListOfApiChatMessageAdapter.toJson(writer, value_.messages)
    writer.name("context")
    nullableListOfApiContextObjectAdapter.toJson(writer, value_.context)
    writer.name("display_position")
    nullableStringAdapter.toJson(writer, value_.displayPosition)
    writer.name("consent")
    nullableConsentSignalsAdapter.toJson(writer, value_.consent)
    writer.name("device")
    nullableDeviceSignalsAdapter.toJson(writer, value_.device)
    writer.endObject()
  }
}
