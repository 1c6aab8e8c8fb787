/*
 * Tests the view model against the stub app folder and a missing file, each waiting up to ten
 * seconds for a state that matches a predicate, and checks how titles pick a language.
 */
package world.respect.shared.viewmodel.apps.detail

import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import world.respect.datalayer.DataErrorState
import world.respect.datalayer.DataReadyState
import world.respect.lib.opds.model.OpdsPublicationMetadata
import world.respect.shared.viewmodel.app.appstate.getTitle

class AppsDetailViewModelTest {
    private val base = File("stubs/app").toURI().toString()

    private fun stateOf(manifestUrl: String, until: (AppsDetailUiState) -> Boolean) = runBlocking {
        // The temp list exists but is empty, so the app starts as not added.
        val viewModel = AppsDetailViewModel(manifestUrl, File.createTempFile("apps", ".txt"), {}, CoroutineScope(Dispatchers.IO))
        withTimeout(10_000) { viewModel.uiState.first(until) }
    }

    @Test
    fun sampleManifestIsReadyWithAbsoluteIcon() {
        val state = stateOf(base + "manifest.json") { it.appDetail is DataReadyState }
        assertEquals("Number Garden", (state.appDetail as DataReadyState).data.name["en"])
        assertEquals(base + "icon.png", state.appIcon)
        assertEquals(true, state.showAddRemoveButton)
    }

    @Test
    fun missingManifestEndsInError() {
        stateOf(base + "missing.json") { it.appDetail is DataErrorState }
    }

    @Test
    fun sampleFeedFillsTheLessonsWithAbsoluteHrefs() {
        // Waiting for groups means the whole feed has landed, since its three lists update
        // together.
        val state = stateOf(base + "manifest.json") { it.group.isNotEmpty() }
        assertEquals(base + "lessons.json?unit=maths", state.navigation[0].href)
        // Entries in alternate and images are resolved too, not only top-level hrefs.
        assertEquals(base + "maths.png", state.navigation[0].alternate!![0].href)
        assertEquals(base + "counting.png", state.publications[0].images!![0].href)
        assertEquals(base + "lessons.json?lesson=plants", state.group[0].publications[0].links[0].href)
    }

    @Test
    fun getTitleTakesTheDefaultLanguageElseTheFirst() {
        fun title(json: String) = Json.decodeFromString<OpdsPublicationMetadata>("""{"title":$json}""").title.getTitle()
        assertEquals("Plain", title("\"Plain\""))
        // Uses the running locale's language as a key, so the test passes in any locale.
        assertEquals("Mine", title("""{"zz":"Other","${Locale.getDefault().language}":"Mine"}"""))
        // With no match, the first entry in JSON order wins; this relies on the decoded map
        // keeping that order.
        assertEquals("First", title("""{"zz":"First","zy":"Second"}"""))
    }
}
