/*
 * Starts a desktop window that shows one app's detail screen, for the manifest address given as
 * the first argument. The view model gets the app list file in the home folder, the platform URI
 * handler for opening links, and the window's coroutine scope, so loading stops when the window
 * leaves composition.
 */
package world.respect.app.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File
import world.respect.app.view.apps.detail.AppsDetailScreen
import world.respect.shared.viewmodel.apps.detail.AppsDetailViewModel

/** Shows the detail screen of the app whose manifest address (http or file URL) is the one argument. */
fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = "App details") {
        val uriHandler = LocalUriHandler.current
        val scope = rememberCoroutineScope()
        // remember keeps one view model across recompositions; without it each redraw would start
        // a new load.
        val viewModel = remember {
            AppsDetailViewModel(args[0], File(System.getProperty("user.home"), ".app-list.txt"), uriHandler::openUri, scope)
        }
        MaterialTheme {
            AppsDetailScreen(viewModel)
        }
    }
}
