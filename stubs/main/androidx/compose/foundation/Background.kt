// Stand-in for androidx.compose.foundation (not on Maven Central): the background modifier that the
// renderer stand-in prints, and a scroll state that scrolls nothing.
package androidx.compose.foundation

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.Shown

fun Modifier.background(color: Color, shape: Shape = RectangleShape): Modifier = then(Background(color, shape))

private class Background(val color: Color, val shape: Shape) : Shown {
    override val shown get() = mapOf("bg" to color) + if (shape == CircleShape) mapOf("shape" to "circle") else emptyMap()
}

class ScrollState

@Composable
fun rememberScrollState() = remember { ScrollState() }

fun Modifier.verticalScroll(state: ScrollState): Modifier = this
