/*
 * Converts AdCreative to and from JSON. The init block builds the key table and the delegate
 * adapters once. fromJson walks the object, matches each key by index against that table, and
 * keeps the values in locals. A bit mask records which optional keys appeared. If every optional
 * key appeared, the object is built through the primary constructor; otherwise it goes through
 * Kotlin's defaults constructor, which is found by reflection and then cached. toJson writes every
 * key in the same fixed order as the table.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi is used only to look up delegate adapters in init and is not stored.
 */
internal class AdCreativeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AdCreative>() {
    /**
     * Reads click_trackers; a null result is stored as it is.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>?>

    private val nullableStringAdapter: JsonAdapter<String?>

    private val offerTypeAdapter: JsonAdapter<OfferType>

    /**
     * The position of each name is the index that selectName returns and the when branch in
     * fromJson that handles it, so the two orders must stay in step.
     */
    private val options: JsonReader.Options

    private val stringAdapter: JsonAdapter<String>

    /**
     * Looked up on first need and reused afterwards; marked volatile so a value written by one
     * thread is seen by the others.
     */
    @Volatile
    private var constructorRef: Constructor<AdCreative>? = null

    init{
        // Indexes 0 to 11 follow the constructor's parameter order; reordering them without
        // changing the when branches would send values to the wrong properties.
        val options = JsonReader.Options.of("ad_id",
            "source",
            "offer_type",
            "format",
            "title",
            "description",
            "image_url",
            "click_url",
            "click_trackers",
            "render_url",
            "impression_url",
            "adm")

        this.options = options

        val sTYPE = String::class.java

        val emptySet = emptySet<Annotation>()

        // The third argument only names the property in Moshi's error messages.
        val adapter = moshi.adapter<String>(sTYPE, emptySet, "id")

        // Shared by the seven required string keys; the non-null rule is enforced by the null
        // checks in fromJson, not by this adapter.
        this.stringAdapter = adapter

        val offerTypeType = OfferType::class.java

        val offerTypeSet = emptySet<Annotation>()

        this.offerTypeAdapter = moshi.adapter(offerTypeType, offerTypeSet, "offerType")

        val sNType = String::class.java

        val sNSet = emptySet<Annotation>()

        // Asks for the same String type as stringAdapter; the only difference is that its results
        // are stored without a null check.
        this.nullableStringAdapter = moshi.adapter(sNType, sNSet, "description")

        // Builds a parameterized list-of-String type, so the adapter reads a JSON array into the
        // List<String> property.
        val cTDType = Types.newParameterizedType(MutableList::class.java, String::class.java)

        val cTDSet = emptySet<Annotation>()

        this.listOfStringAdapter = moshi.adapter(cTDType, cTDSet, "clickTrackers")
    }

    public override fun toString(): String {
        val sb = StringBuilder(32)
        sb.append("GeneratedJsonAdapter(").append("AdCreative").append(')')
        return sb.toString()
    }

    public override fun fromJson(reader: JsonReader): AdCreative {
        var id: String? = null
        var source: String? = null
        var offerType: OfferType? = null
        var format: String? = null
        var title: String? = null
        var description: String? = null
        var imageUrl: String? = null
        var clickUrl: String? = null
        var clickTrackers: List<String>? = null
        var renderUrl: String? = null
        var impressionUrl: String? = null
        var adm: String? = null
        // All bits start set, and a set bit at a parameter's position means "use its default".
        // Bits 0x20, 0x40, 0x100 and 0x800 (positions 5, 6, 8 and 11) are cleared when
        // description, imageUrl, clickTrackers and adm are read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice it is simply read again, and the later value wins.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value leaves the reader at the next key.
                    reader.skipValue()
                }
                // A JSON null for a required key fails here with unexpectedNull; a key that is
                // absent is only caught after the loop, by missingProperty.
                0 -> id = this.stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("id", "ad_id", reader)
                1 -> source = this.stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("source", "source", reader)
                2 -> offerType = this.offerTypeAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("offerType", "offer_type", reader)
                3 -> format = this.stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("format", "format", reader)
                4 -> title = this.stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("title", "title", reader)
                5 -> {
                    description = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value is JSON null, because the key was
                    // present and its null is taken as given instead of defaulted.
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    imageUrl = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> clickUrl = this.stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("clickUrl", "click_url", reader)
                8 -> {
                    clickTrackers = this.listOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> renderUrl = this.stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("renderUrl", "render_url", reader)
                10 -> impressionUrl = this.stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("impressionUrl", "impression_url", reader)
                11 -> {
                    adm = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
            }
        }
        reader.endObject()
        // -2401 is -1 with 0x960 (0x20 + 0x40 + 0x100 + 0x800 = 2400) cleared, so this holds only
        // when all four optional keys appeared. For example, JSON without adm leaves mask0 at -1 &
        // ~0x160 = -353 and takes the else branch.
        if (mask0 == -2401) {
            // Every optional value was read, so the primary constructor can be used.
            return AdCreative(
                id = id ?: throw Util.missingProperty("id", "ad_id", reader),
                source = source ?: throw Util.missingProperty("source", "source", reader),
                offerType = offerType ?: throw Util.missingProperty("offerType",
                    "offer_type", reader),
                format = format ?: throw Util.missingProperty("format", "format", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                description = description,
                imageUrl = imageUrl,
                clickUrl = clickUrl ?: throw Util.missingProperty("clickUrl",
                    "click_url", reader),
                clickTrackers = clickTrackers,
                renderUrl = renderUrl ?: throw Util.missingProperty("renderUrl",
                    "render_url", reader),
                impressionUrl = impressionUrl ?: throw Util.missingProperty("impressionUrl",
                    "impression_url", reader),
                adm = adm
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            this.constructorRef ?: run {
                // The signature matches the constructor Kotlin generates for default arguments:
                // the twelve properties in order (with List as the raw class), then the int mask,
                // then the marker type.
                val localConstructor: Constructor<AdCreative> = AdCreative::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, OfferType::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, List::class.java, String::class.java,
                    String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                (localConstructor).also { this.constructorRef = it }
            }
            // mask0 lets the constructor fill each parameter whose bit is still set with its
            // default, and the final null fills the marker slot. Required keys are checked for
            // absence here just as in the other branch.
            return this.constructorRef!!.newInstance(
                id ?: throw Util.missingProperty("id", "ad_id", reader),
                source ?: throw Util.missingProperty("source", "source", reader),
                offerType ?: throw Util.missingProperty("offerType", "offer_type", reader),
                format ?: throw Util.missingProperty("format", "format", reader),
                title ?: throw Util.missingProperty("title", "title", reader),
                description,
                imageUrl,
                clickUrl ?: throw Util.missingProperty("clickUrl", "click_url", reader),
                clickTrackers,
                renderUrl ?: throw Util.missingProperty("renderUrl", "render_url", reader),
                impressionUrl ?: throw Util.missingProperty("impressionUrl", "impression_url", reader),
                adm,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value: AdCreative?) {
        // Only non-null values are accepted; a caller that needs to write null wraps the adapter
        // with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the order of the options table, with each required value going
        // through stringAdapter or offerTypeAdapter.
        writer.beginObject()
        writer.name("ad_id")
        this.stringAdapter.toJson(writer, value.id)
        writer.name("source")
        this.stringAdapter.toJson(writer, value.source)
        writer.name("offer_type")
        this.offerTypeAdapter.toJson(writer, value.offerType)
        writer.name("format")
        this.stringAdapter.toJson(writer, value.format)
        writer.name("title")
        this.stringAdapter.toJson(writer, value.title)
        writer.name("description")
        // Optional values go through the nullable adapters and are handed to the writer even when
        // they are null.
        this.nullableStringAdapter.toJson(writer, value.description)
        writer.name("image_url")
        this.nullableStringAdapter.toJson(writer, value.imageUrl)
        writer.name("click_url")
        this.stringAdapter.toJson(writer, value.clickUrl)
        writer.name("click_trackers")
        this.listOfStringAdapter.toJson(writer, value.clickTrackers)
        writer.name("render_url")
        this.stringAdapter.toJson(writer, value.renderUrl)
        writer.name("impression_url")
        this.stringAdapter.toJson(writer, value.impressionUrl)
        writer.name("adm")
        this.nullableStringAdapter.toJson(writer, value.adm)
        // Only the twelve known keys are written, so unknown keys that fromJson skipped are not
        // kept on a round trip.
        writer.endObject()
    }
}
