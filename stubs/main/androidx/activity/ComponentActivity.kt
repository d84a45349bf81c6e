// Stand-in for androidx.activity's ComponentActivity (not on Maven Central): an Activity that
// asks for permissions through registerForActivityResult and holds the composed content.
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView

open class ComponentActivity : Activity() {
    private val permissionCallbacks = mutableListOf<(Map<String, Boolean>) -> Unit>()
    internal var composeView: ComposeView? = null

    /**
     * Registering after the activity is started is accepted here, unlike androidx, which throws
     * IllegalStateException once the LifecycleOwner is STARTED.
     */
    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestMultiplePermissions,
        callback: (Map<String, Boolean>) -> Unit,
    ): ActivityResultLauncher<Array<String>> {
        val requestCode = permissionCallbacks.size
        permissionCallbacks += callback
        return ActivityResultLauncher { requestPermissions(it, requestCode) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val result = permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) }
        permissionCallbacks.getOrNull(requestCode)?.invoke(result)
    }

    override fun onDestroy() {
        composeView?.dispose()
        super.onDestroy()
    }
}
