/*
 * Renders an app's detail page as one vertical lazy list: a header with name, description and
 * icon, a Try button and a conditional Add button, a screenshot strip, a clickable lessons header,
 * and a horizontal row of learning units. The view-model overload collects the ui state and hands
 * it, together with the view model's click handlers, to the stateless overload, which can also be
 * driven directly with any state and callbacks. The learning-unit row is filled by
 * addLearningUnits, which places navigation links and publications in one row and draws them with
 * NavigationList or PublicationList. User actions leave this code only through the passed
 * callbacks; the composables keep no state of their own.
 */
package world.respect.app.view.apps.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import world.respect.app.app.RespectAsyncImage
import world.respect.datalayer.DataReadyState
import world.respect.datalayer.compatibleapps.model.RespectAppManifest
import world.respect.lib.opds.model.OpdsPublication
import world.respect.lib.opds.model.ReadiumLink
import world.respect.shared.viewmodel.app.appstate.getTitle
import world.respect.shared.viewmodel.apps.detail.AppsDetailUiState
import world.respect.shared.viewmodel.apps.detail.AppsDetailViewModel

/**
 * Binds the view model to the stateless screen; collectAsState subscribes to the state flow, so
 * each new state value recomposes the screen.
 */
@Composable
fun AppsDetailScreen(viewModel: AppsDetailViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    AppsDetailScreen(
        uiState = uiState,
        onClickLessonList = viewModel::onClickLessonList,
        onClickPublication = viewModel::onClickPublication,
        onClickNavigation = viewModel::onClickNavigation,
        onClickTry = viewModel::onClickTry,
        onClickAdd = viewModel::onClickAdd,
    )
}
@Composable
fun AppsDetailScreen(
    uiState: AppsDetailUiState,
    onClickLessonList: () -> Unit,
    onClickPublication: (OpdsPublication) -> Unit,
    onClickNavigation: (ReadiumLink) -> Unit,
    onClickTry: () -> Unit,
    onClickAdd: () -> Unit
    ) {
    // The safe cast only checks for DataReadyState, because the generic argument is erased at
    // runtime; in any other state appDetail is null, so the header shows empty text and the
    // screenshot item draws nothing.
    val appDetail =  (uiState.appDetail as? DataReadyState<RespectAppManifest>)?.data
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Fixed string keys let the lazy list keep each section's identity across recompositions.
        item(
            key = "app_detail"
        ) {
            // The icon comes from uiState.appIcon rather than from the manifest, so it can show
            // even while appDetail is still null.
            ListItem(
                headlineContent = {
                    Text(appDetail?.name?.getTitle() ?: "")
                },
                modifier = Modifier.fillMaxWidth(),
                supportingContent = {
                    Text(appDetail?.description?.getTitle() ?: "", maxLines = 1)
                },
                leadingContent = {
                    RespectAsyncImage(
                        uri = uiState.appIcon,
                        modifier = Modifier.size(80.dp),
                        contentDescription = "",
                        contentScale = ContentScale.Fit,
                    )
                }
            )
        }
        item(
            key = "buttons_row"
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Try is always present; with weight 1f on both buttons they split the row
                // equally, and when Add is hidden Try takes the whole width.
                Button(
                    onClick = onClickTry,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Try")
                }
                // Add appears only when the app is not yet added and the state allows the
                // add/remove control; if either condition fails the button is omitted entirely.
                if(!uiState.isAdded && uiState.showAddRemoveButton){
                    OutlinedButton(
                        onClick = onClickAdd,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Add")
                    }
                }
            }
        }
        item(
            key = "screenshot"
        ) {
            // A missing screenshot list is treated as empty, which skips the strip.
            val screenshot = appDetail?.screenshots ?: emptyList()
            if(screenshot.isNotEmpty()){
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                )
                {
                    // Each screenshot URL is its item key, so the URLs must be distinct within the
                    // list. At 200dp wide and a 16:9 ratio each image is 112.5dp tall, cropped to
                    // fill that box.
                    items(
                        count = screenshot.size,
                        key = { index -> screenshot[index].url }
                    ) { index ->
                        RespectAsyncImage(
                            uri = screenshot[index].url,
                            modifier = Modifier
                                .width(200.dp)
                                .aspectRatio(1.7777778f) // 16:9
                                .clip(RoundedCornerShape(12.dp)),
                            contentDescription = "",
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
        item(
            key = "lesson_header"
        ) {
            // The clickable modifier covers the whole list item, so tapping the title or "See All"
            // both call onClickLessonList.
            ListItem(
                headlineContent = {
                    Column {
                        Text(
                            text = "My Lessons",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            fontWeight = FontWeight.Normal
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().clickable {
                    onClickLessonList()
                },
                trailingContent = {
                    Text("See All")
                }

            )
        }
        item(
            key = "learning_unit_list"
        ) {
            // All learning units share this single horizontal row; nothing separates top-level
            // items from grouped ones.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                addLearningUnits(
                    uiState,
                    onClickNavigation,
                    onClickPublication
                )

            }
        }
    }
}
/**
 * Appends items in a fixed order: top-level navigation links, then top-level publications, then
 * for each group its links followed by its publications. Because everything lands in one LazyRow,
 * every key must be unique across all of these lists: link hrefs and publication identifier
 * strings must not repeat anywhere in the row.
 */
private fun LazyListScope.addLearningUnits(
    uiState: AppsDetailUiState,
    onClickNavigation: (ReadiumLink) -> Unit,
    onClickPublication: (OpdsPublication) -> Unit,
) {
    itemsIndexed(
        items = uiState.navigation,
        key = { index, navigation ->
            navigation.href
        }
    ) { index, item ->
        NavigationList(
            navigation = item,
            onClickNavigation = onClickNavigation
        )
    }
    itemsIndexed(
        items = uiState.publications,
        key = { _, item ->
            item.metadata.identifier.toString()
        }
    ) { _, item ->
        PublicationList(
            publication = item,
            onClickPublication = onClickPublication
        )
    }
    // Groups add no header of their own; their items simply continue the row after the top-level
    // items.
    for (group in uiState.group){
        itemsIndexed(
            items = group.navigation,
            key = { index, navigation ->
                navigation.href
            }
        ) { index, item ->
            NavigationList(
                navigation = item,
                onClickNavigation = onClickNavigation
            )
        }
        itemsIndexed(
            items = group.publications,
            key = { _, item ->
                item.metadata.identifier.toString()
            }
        ) { _, item ->
            PublicationList(
                publication = item,
                onClickPublication = onClickPublication
            )
        }
    }
}

/**
 * Draws one navigation link as a 100dp-wide clickable tile holding a 90dp icon and a title of up
 * to three centred lines; a tap passes the link to onClickNavigation.
 */
@Composable
fun NavigationList(
    navigation : ReadiumLink ,
    onClickNavigation: (ReadiumLink) -> Unit,
){
    Column(
        modifier = Modifier
            .width(100.dp)
            .clickable {
                onClickNavigation(navigation)
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Takes the href of the first alternate link whose rel contains "icon"; with no alternates
        // or no match the icon uri is null.
        val icon = navigation.alternate?.find { it.rel?.contains("icon") == true }?.href
        RespectAsyncImage(
            uri = icon,
            modifier = Modifier
                .size(90.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentDescription = "",
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "${navigation.title}",
            textAlign = TextAlign.Center,
            maxLines = 3
        )
    }
}

/**
 * Draws one publication as a 100dp-wide clickable tile holding a 90dp image and a one-line title;
 * a tap passes the publication to onClickPublication.
 */
@Composable
fun PublicationList(
    publication: OpdsPublication,
    onClickPublication  : (OpdsPublication) -> Unit
){
    Column(
        modifier = Modifier
            .width(100.dp)
            .clickable {
                onClickPublication(publication)
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Only images whose type contains "image/png" are considered, and the first match wins; a
        // publication with no PNG image gets a null uri.
        val image = publication.images?.find { it.type?.contains("image/png") == true }?.href
        RespectAsyncImage(
            uri = image,
            modifier = Modifier
                .size(90.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentDescription = "",
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = publication.metadata.title.getTitle(),
            maxLines = 1
        )
    }
}
