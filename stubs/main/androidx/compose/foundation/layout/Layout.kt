// Stand-in for androidx.compose.foundation.layout (not on Maven Central): Box, Column and Row
// become nodes of the renderer stand-in; sizes and paddings are not laid out, only the width
// fractions that the screen shows are kept.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Node
import androidx.compose.ui.platform.NodeApplier
import androidx.compose.ui.platform.Shown
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Arrangement {
    class Spacing(val space: Dp)
    val Top = Spacing(0.dp)
    /**
     * Center spaces like Top here, while Compose's Arrangement.Center centres the children.
     */
    val Center = Spacing(0.dp)
    fun spacedBy(space: Dp) = Spacing(space)
}

@Composable
inline fun Container(kind: String, modifier: Modifier, content: @Composable () -> Unit) =
    ComposeNode<Node, NodeApplier>(factory = { Node(kind) }, update = { set(modifier) { this.modifier = it } }, content = content)

@Composable
inline fun Box(modifier: Modifier = Modifier, contentAlignment: Alignment = Alignment.TopStart, content: @Composable () -> Unit) =
    Container("Box", modifier, content)

@Composable
fun Box(modifier: Modifier) = Box(modifier) {}

@Composable
inline fun Column(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal,
    verticalArrangement: Arrangement.Spacing = Arrangement.Top,
    content: @Composable () -> Unit,
) = Container("Column", modifier, content)

@Composable
inline fun Row(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Spacing,
    verticalAlignment: Alignment.Vertical,
    content: @Composable () -> Unit,
) = Container("Row", modifier, content)

/** Takes room only; nothing shows. */
@Composable
fun Spacer(modifier: Modifier) {}

private class FillWidth(val fraction: Float) : Shown {
    override val shown get() = mapOf("width" to fraction)
}

fun Modifier.fillMaxWidth(fraction: Float = 1f): Modifier = then(FillWidth(fraction))
/**
 * These return the modifier unchanged, so no size, height, width or padding applies, unlike
 * Compose, where they constrain the layout.
 */
fun Modifier.fillMaxSize(): Modifier = this
fun Modifier.fillMaxHeight(): Modifier = this
fun Modifier.height(height: Dp): Modifier = this
fun Modifier.width(width: Dp): Modifier = this
fun Modifier.size(size: Dp): Modifier = this
fun Modifier.size(width: Dp, height: Dp): Modifier = this
fun Modifier.padding(horizontal: Dp, vertical: Dp): Modifier = this
