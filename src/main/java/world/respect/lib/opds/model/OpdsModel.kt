/*
 * Kotlin serialization models for an OPDS 2.0 feed and its Readium links, covering only the fields
 * the detail screen reads. Two transforming serializers widen shorthand JSON before normal
 * decoding, so the models always hold a map or a list rather than a bare string.
 */
package world.respect.lib.opds.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/** Language code to text; a plain string in the JSON stands under the key "und". */
typealias LangMap = @Serializable(LangMapSerializer::class) Map<String, String>

object LangMapSerializer : JsonTransformingSerializer<Map<String, String>>(
    MapSerializer(String.serializer(), String.serializer())
) {
    // A bare string such as "Plain" is decoded as {"und":"Plain"}, and objects pass through
    // unchanged.
    override fun transformDeserialize(element: JsonElement) =
        if (element is JsonPrimitive) JsonObject(mapOf("und" to element)) else element
}

/** A rel is one string or an array of them. */
object RelSerializer : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
    /**
     * For example "self" becomes ["self"], so a publication's self link can be found with
     * contains.
     */
    override fun transformDeserialize(element: JsonElement) =
        if (element is JsonPrimitive) JsonArray(listOf(element)) else element
}

/**
 * href may be relative until the view model resolves it against the feed address, and nested
 * alternate links are resolved the same way.
 */
@Serializable
data class ReadiumLink(
    val href: String,
    val title: String? = null,
    val type: String? = null,
    @Serializable(RelSerializer::class) val rel: List<String>? = null,
    val alternate: List<ReadiumLink>? = null,
)

@Serializable
data class OpdsPublicationMetadata(val identifier: String? = null, val title: LangMap)

@Serializable
data class OpdsPublication(
    val metadata: OpdsPublicationMetadata,
    val links: List<ReadiumLink> = emptyList(),
    val images: List<ReadiumLink>? = null,
)

@Serializable
data class OpdsGroup(
    val navigation: List<ReadiumLink> = emptyList(),
    val publications: List<OpdsPublication> = emptyList(),
)

/**
 * Holds top-level navigation and publications, plus any groups, each carrying its own of both.
 */
@Serializable
data class OpdsFeed(
    val navigation: List<ReadiumLink> = emptyList(),
    val publications: List<OpdsPublication> = emptyList(),
    val groups: List<OpdsGroup> = emptyList(),
)
