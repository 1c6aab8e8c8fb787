/*
 * Loads one app's manifest and then its lesson feed into a single state flow that the detail
 * screen reads, and turns clicks into calls to openUri or a line in the app list file. Loading
 * runs once, from init, in the given scope: first membership in the list, then the manifest, then
 * the feed, and each step runs only after the previous one succeeds. All relative addresses are
 * made absolute before they enter the state, so the click handlers pass them on unchanged.
 */
package world.respect.shared.viewmodel.apps.detail

import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import world.respect.datalayer.DataErrorState
import world.respect.datalayer.DataReadyState
import world.respect.datalayer.compatibleapps.model.RespectAppManifest
import world.respect.lib.opds.model.OpdsFeed
import world.respect.lib.opds.model.OpdsGroup
import world.respect.lib.opds.model.OpdsPublication
import world.respect.lib.opds.model.ReadiumLink

/**
 * Loads the app manifest at [manifestUrl] and its lessons' feed in [scope]; [openUri] opens an
 * address, and [appListFile] holds the user's apps, one manifest URL a line.
 */
class AppsDetailViewModel(
    private val manifestUrl: String,
    private val appListFile: File,
    private val openUri: (String) -> Unit,
    scope: CoroutineScope,
) {
    private val _uiState = MutableStateFlow(AppsDetailUiState())
    val uiState: StateFlow<AppsDetailUiState> = _uiState.asStateFlow()

    /**
     * Null while loading or after a failed load, so onClickTry and onClickLessonList do nothing
     * until the manifest is ready.
     */
    private val loadedManifest get() = (uiState.value.appDetail as? DataReadyState)?.data

    init {
        scope.launch {
            val isAdded = withContext(Dispatchers.IO) {
                // Membership means an exact line match, and a missing file means not added.
                appListFile.exists() && manifestUrl in appListFile.readLines()
            }
            _uiState.update { it.copy(isAdded = isAdded) }
            val manifest = try {
                withContext(Dispatchers.IO) {
                    val base = URL(manifestUrl)
                    // Relative fields resolve against the manifest URL. With the manifest at
                    // .../stubs/app/manifest.json, the icon "icon.png" becomes
                    // .../stubs/app/icon.png.
                    json.decodeFromString<RespectAppManifest>(base.readText()).let { m ->
                        m.copy(
                            icon = m.icon?.let { URL(base, it).toString() },
                            screenshots = m.screenshots.map { it.copy(url = URL(base, it.url).toString()) },
                            learningUnits = URL(base, m.learningUnits).toString(),
                            defaultLaunchUri = URL(base, m.defaultLaunchUri).toString(),
                        )
                    }
                }
            } catch (e: Exception) {
                // Any fetch, parse or URL failure ends loading here: the feed is never requested
                // and showAddRemoveButton stays false.
                _uiState.update { it.copy(appDetail = DataErrorState(e)) }
                return@launch
            }
            _uiState.update {
                it.copy(appDetail = DataReadyState(manifest), appIcon = manifest.icon, showAddRemoveButton = true)
            }
            val feed = try {
                withContext(Dispatchers.IO) {
                    val base = URL(manifest.learningUnits)
                    json.decodeFromString<OpdsFeed>(base.readText()).resolve(base)
                }
            } catch (e: Exception) {
                // A feed failure is silent: the manifest stays ready and the lesson lists stay
                // empty.
                return@launch
            }
            _uiState.update {
                // All three lists arrive in one update, so observers see them together.
                it.copy(navigation = feed.navigation, publications = feed.publications, group = feed.groups)
            }
        }
    }

    fun onClickLessonList() {
        loadedManifest?.let { openUri(it.learningUnits) }
    }

    fun onClickNavigation(link: ReadiumLink) {
        openUri(link.href)
    }

    fun onClickPublication(publication: OpdsPublication) {
        // Opens the first link whose rel contains "self". A null rel never matches, and when no
        // link matches nothing is opened.
        publication.links.find { it.rel?.contains("self") == true }?.let { openUri(it.href) }
    }

    fun onClickTry() {
        loadedManifest?.let { openUri(it.defaultLaunchUri) }
    }

    fun onClickAdd() {
        // Creates the file if it is missing, and each call appends another line.
        appListFile.appendText("$manifestUrl\n")
        _uiState.update { it.copy(isAdded = true) }
    }

    companion object {
        /**
         * Unknown JSON keys are skipped, but a missing required field such as learningUnits
         * throws, which ends in the error state.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Resolves href and then, recursively, each alternate against the feed URL, keeping title, type
 * and rel as they are.
 */
private fun ReadiumLink.resolve(base: URL): ReadiumLink =
    copy(href = URL(base, href).toString(), alternate = alternate?.map { it.resolve(base) })

private fun OpdsPublication.resolve(base: URL) =
    copy(links = links.map { it.resolve(base) }, images = images?.map { it.resolve(base) })

private fun OpdsGroup.resolve(base: URL) =
    OpdsGroup(navigation.map { it.resolve(base) }, publications.map { it.resolve(base) })

private fun OpdsFeed.resolve(base: URL) =
    OpdsFeed(navigation.map { it.resolve(base) }, publications.map { it.resolve(base) }, groups.map { it.resolve(base) })
