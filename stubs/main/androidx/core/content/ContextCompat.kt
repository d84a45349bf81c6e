// Stand-ins for androidx.core.content (not on Maven Central): ContextCompat.checkSelfPermission
// and the SharedPreferences.edit { } extension.
package androidx.core.content

import android.content.Context
import android.content.SharedPreferences
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}

inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
