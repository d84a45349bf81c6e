// Stand-in for Compose UI's Android renderer (not on Maven Central). It composes with the real
// Compose runtime into a tree of plain nodes held by this view; nothing is drawn. The tree prints
// as indented text, and a node is found by its word and clicked, toggled or picked.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

val LocalConfiguration = staticCompositionLocalOf<Configuration> { error("no LocalConfiguration") }

/** One element on screen: its kind, its word, the state and colours it shows, what a tap does. */
class Node(val kind: String) {
    var word: String? = null
    var modifier: Modifier = Modifier
    val props = linkedMapOf<String, Any?>()
    var onClick: (() -> Unit)? = null
    var onPick: ((Int) -> Unit)? = null
    var parent: Node? = null
    val children = mutableListOf<Node>()

    fun dump(indent: String = ""): String = buildString {
        val shown = props + modifier.foldIn(mapOf<String, Any?>()) { m, e -> m + ((e as? Shown)?.shown ?: emptyMap()) }
        append(indent).append(kind)
        word?.let { append(" \"").append(it).append('"') }
        shown.forEach { (k, v) -> append(' ').append(k).append('=').append(describe(v)) }
        append('\n')
        children.forEach { append(it.dump("$indent  ")) }
    }

    fun all(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.all() }

    private fun describe(v: Any?): String = when (v) {
        is Color -> colorNames[v] ?: "#%08X".format(v.toArgb())
        is Float -> "%.2f".format(java.util.Locale.US, v)
        else -> v.toString()
    }

    private companion object {
        val colorNames = mapOf(Color.White to "white", Color.Black to "black", Color.Gray to "gray",
            Color.DarkGray to "darkgray", Color.Green to "green", Color.Yellow to "yellow",
            Color.Cyan to "cyan", Color.Red to "red")
    }
}

/** A modifier element whose values the printed tree shows. */
interface Shown : Modifier.Element { val shown: Map<String, Any?> }

class NodeApplier(root: Node) : AbstractApplier<Node>(root) {
    override fun insertTopDown(index: Int, instance: Node) {
        instance.parent = current
        current.children.add(index, instance)
    }
    override fun insertBottomUp(index: Int, instance: Node) {}
    override fun remove(index: Int, count: Int) = current.children.remove(index, count)
    override fun move(from: Int, to: Int, count: Int) = current.children.move(from, to, count)
    override fun onClear() = root.children.clear()
}

private object ChoreographerClock : MonotonicFrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = suspendCancellableCoroutine { c ->
        Choreographer.getInstance().postFrameCallback { c.resume(onFrame(it)) }
    }
}

private val applyObserver by lazy {
    var posted = false
    Snapshot.registerGlobalWriteObserver {
        if (!posted) {
            posted = true
            Handler(Looper.getMainLooper()).post { posted = false; Snapshot.sendApplyNotifications() }
        }
    }
}

/**
 * Holds its own Recomposer on the main dispatcher, unlike Compose's ComposeView, which by default
 * uses the recomposer of its window.
 */
class ComposeView(context: Context) : View(context) {
    val root = Node("Screen")
    private val scope = CoroutineScope(Dispatchers.Main + ChoreographerClock + SupervisorJob())
    private val recomposer = Recomposer(scope.coroutineContext)
    private val composition = Composition(NodeApplier(root), recomposer)

    /**
     * Composes at once, without the view being attached to a window, whereas Compose's ComposeView
     * waits for attachment before composing.
     */
    fun setContent(content: @Composable () -> Unit) {
        applyObserver
        scope.launch(start = CoroutineStart.UNDISPATCHED) { recomposer.runRecomposeAndApplyChanges() }
        composition.setContent {
            CompositionLocalProvider(LocalConfiguration provides context.resources.configuration, content = content)
        }
    }

    fun dispose() {
        composition.dispose()
        recomposer.cancel()
        scope.cancel()
    }

    fun dump() = root.dump()

    fun find(word: String): Node = root.all().firstOrNull { it.word == word } ?: error("no \"$word\" on screen:\n${dump()}")

    /** Taps what the word labels: the node or the control around it, else the control beside it. */
    fun click(word: String) {
        val node = find(word)
        val target = generateSequence(node) { it.parent }.firstOrNull { it.onClick != null }
            ?: node.parent!!.children.let { s -> val i = s.indexOf(node); s.getOrNull(i - 1)?.takeIf { it.onClick != null } ?: s[i + 1] }
        target.onClick!!()
    }

    fun pick(word: String, option: Int) = find(word).onPick!!(option)
}
