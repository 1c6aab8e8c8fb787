/*
 * Fields of an app's JSON manifest: name is required text in one or more languages, and
 * learningUnits and defaultLaunchUri are required addresses that may be relative.
 */
package world.respect.datalayer.compatibleapps.model

import kotlinx.serialization.Serializable
import world.respect.lib.opds.model.LangMap

@Serializable
data class RespectAppManifest(
    val name: LangMap,
    val description: LangMap? = null,
    val icon: String? = null,
    val screenshots: List<Screenshot> = emptyList(),
    // The OPDS 2.0 feed of the app's lessons.
    val learningUnits: String,
    val defaultLaunchUri: String,
) {
    @Serializable
    data class Screenshot(val url: String)
}
