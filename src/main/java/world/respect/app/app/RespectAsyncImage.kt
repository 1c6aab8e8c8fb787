/*
 * Draws an image fetched from an address, reading and decoding its bytes on the IO dispatcher, and
 * shows an empty spacer with the same modifier until a bitmap is ready or when none can be made.
 */
package world.respect.app.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the image at [uri] off the UI thread; a null uri, or one that fails to load, draws nothing. */
@Composable
fun RespectAsyncImage(
    uri: String?,
    modifier: Modifier,
    contentDescription: String?,
    contentScale: ContentScale,
) {
    // Keyed on uri, so a new address restarts the load, and the value starts at null.
    val image by produceState<ImageBitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) {
            // Any failure, including a null or malformed uri or bytes that can't be decoded,
            // becomes null through getOrNull.
            runCatching { org.jetbrains.skia.Image.makeFromEncoded(URL(uri).readBytes()).toComposeImageBitmap() }
                .getOrNull()
        }
    }
    image?.let { Image(it, contentDescription, modifier, contentScale = contentScale) } ?: Spacer(modifier)
}
