// Stand-in for androidx.activity.compose.setContent (not on Maven Central): the content view is
// the renderer stand-in, androidx.compose.ui.platform.ComposeView.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val view = ComposeView(this)
    composeView = view
    setContentView(view)
    view.setContent(content)
}
