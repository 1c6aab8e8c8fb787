/*
 * UI tests for the app detail screen. One renders a fixed state and checks that a group's contents
 * appear. The other drives a real view model over the stub app folder, records every opened
 * address and checks that adding the app is kept in the list file.
 */
package world.respect.app.view.apps.detail

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import world.respect.datalayer.DataReadyState
import world.respect.lib.opds.model.OpdsGroup
import world.respect.lib.opds.model.OpdsPublication
import world.respect.lib.opds.model.OpdsPublicationMetadata
import world.respect.lib.opds.model.ReadiumLink
import world.respect.shared.viewmodel.apps.detail.AppsDetailUiState
import world.respect.shared.viewmodel.apps.detail.AppsDetailViewModel

class AppsDetailScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * For an existing directory File.toURI ends in a slash, so stub file names can be appended
     * directly.
     */
    private val base = File("stubs/app").toURI().toString()

    private fun viewModel(list: File, openUri: (String) -> Unit) =
        AppsDetailViewModel(base + "manifest.json", list, openUri, CoroutineScope(Dispatchers.IO))

    @Test
    fun groupShowsItsOwnLessons() {
        fun publication(id: String) = OpdsPublication(OpdsPublicationMetadata(id, mapOf("en" to id)))
        val state = AppsDetailUiState(
            navigation = listOf(ReadiumLink("top-unit", "Top unit")),
            publications = listOf(publication("Top lesson")),
            group = listOf(OpdsGroup(listOf(ReadiumLink("group-unit", "Group unit")), listOf(publication("Group lesson")))),
        )
        // The state is passed in directly, so no view model is made and nothing is loaded.
        rule.setContent { AppsDetailScreen(state, {}, {}, {}, {}, {}) }
        rule.onNodeWithText("Group unit").assertExists()
        rule.onNodeWithText("Group lesson").assertExists()
    }

    @Test
    fun buttonsAndTilesOpenTheirAddressesAndAddIsKept() {
        val opened = mutableListOf<String>()
        // The temp file is deleted at once, so the view model starts from a missing list and the
        // add step creates it.
        val list = File.createTempFile("apps", ".txt").apply { delete() }
        val viewModel = viewModel(list) { opened += it }
        rule.setContent { AppsDetailScreen(viewModel) }
        // Groups arrive in the last state update, so once they are present every button and tile
        // can be found.
        rule.waitUntil(10_000) { viewModel.uiState.value.group.isNotEmpty() }
        listOf("Try", "See All", "Maths", "Counting").forEach { rule.onNodeWithText(it).performClick() }
        // The expected addresses follow the click order, and each is absolute after resolution
        // against the manifest or feed URL.
        assertEquals(
            listOf(base, base + "lessons.json", base + "lessons.json?unit=maths", base + "lessons.json?lesson=counting"),
            opened,
        )
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Add").assertDoesNotExist()
        assertEquals(listOf(base + "manifest.json"), list.readLines())
        val again = viewModel(list) {}
        // A fresh view model on the same file must report the app as added. Waiting for the ready
        // manifest is enough, because membership is set before the manifest loads.
        assertTrue(runBlocking { withTimeout(10_000) { again.uiState.first { it.appDetail is DataReadyState } } }.isAdded)
    }
}
