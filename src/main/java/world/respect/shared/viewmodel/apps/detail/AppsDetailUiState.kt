/*
 * Everything the app detail screen shows. The defaults stand for the moment before loading, with
 * the manifest pending and no lessons. appIcon mirrors the manifest's resolved icon, and group
 * holds the feed's groups.
 */
package world.respect.shared.viewmodel.apps.detail

import world.respect.datalayer.DataLoadState
import world.respect.datalayer.LoadingState
import world.respect.datalayer.compatibleapps.model.RespectAppManifest
import world.respect.lib.opds.model.OpdsGroup
import world.respect.lib.opds.model.OpdsPublication
import world.respect.lib.opds.model.ReadiumLink

data class AppsDetailUiState(
    val appDetail: DataLoadState<RespectAppManifest> = LoadingState(),
    val appIcon: String? = null,
    val navigation: List<ReadiumLink> = emptyList(),
    val publications: List<OpdsPublication> = emptyList(),
    val group: List<OpdsGroup> = emptyList(),
    val isAdded: Boolean = false,
    val showAddRemoveButton: Boolean = false,
)
