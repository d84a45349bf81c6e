// Stand-in for Wear Compose Material (not on Maven Central): each control becomes a node of the
// renderer stand-in with its word, its state and its colours; a tap or a pick calls the control's
// own callback.
package androidx.wear.compose.material

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.Node
import androidx.compose.ui.platform.NodeApplier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Each control emits one renderer node through Emit, which sets its word, state, colours and
 * callbacks on every update; most style and layout arguments are dropped.
 */
class Typography {
    val title1 = TextStyle(fontSize = 24.sp)
    val title2 = TextStyle(fontSize = 20.sp)
    val title3 = TextStyle(fontSize = 16.sp)
    val body1 = TextStyle(fontSize = 16.sp)
    val body2 = TextStyle(fontSize = 14.sp)
}

object MaterialTheme {
    val typography = Typography()
}

@Composable
fun MaterialTheme(content: @Composable () -> Unit) = content()

@Composable
private fun Emit(kind: String, setup: Node.() -> Unit, content: @Composable () -> Unit = {}) =
    ComposeNode<Node, NodeApplier>(factory = { Node(kind) }, update = { reconcile(setup) }, content = content)

/**
 * Only the text and colour reach the node; fontSize, textAlign and style are ignored, unlike Wear
 * Compose Material.
 */
@Composable
fun Text(
    text: String,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    style: TextStyle = TextStyle.Default,
) = Emit("Text", { word = text; props["color"] = color })

@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Emit("Button", { this.onClick = onClick; this.modifier = modifier }, content)

@Composable
fun Switch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    Emit("Switch", { props["checked"] = checked; onClick = { onCheckedChange(!checked) } })

@Composable
fun RadioButton(selected: Boolean, onClick: () -> Unit) =
    Emit("RadioButton", { props["selected"] = selected; this.onClick = onClick })

@Composable
fun CircularProgressIndicator(progress: Float, modifier: Modifier, strokeWidth: Dp, indicatorColor: Color, trackColor: Color) =
    Emit("CircularProgressIndicator", { props["progress"] = progress; props["color"] = indicatorColor; props["track"] = trackColor })

class PickerState(val numberOfOptions: Int, initiallySelectedOption: Int) {
    var selectedOption by mutableIntStateOf(initiallySelectedOption)
}

/**
 * repeatItems is ignored, so options never wrap around as in Wear Compose Material.
 */
@Composable
fun rememberPickerState(initialNumberOfOptions: Int, initiallySelectedOption: Int, repeatItems: Boolean) =
    remember { PickerState(initialNumberOfOptions, initiallySelectedOption) }

/** Shows the selected option's content; picking an option outside the list keeps to its ends. */
@Composable
fun Picker(state: PickerState, contentDescription: String, modifier: Modifier, option: @Composable (Int) -> Unit) {
    val selected = state.selectedOption
    Emit("Picker", {
        word = contentDescription
        props["option"] = selected
        onPick = { state.selectedOption = it.coerceIn(0, state.numberOfOptions - 1) }
    }) { option(selected) }
}
