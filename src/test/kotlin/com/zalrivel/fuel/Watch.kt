package com.zalrivel.fuel

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.zalrivel.fuel.presentation.MainActivity
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The watch as its user handles it: MainActivity started by the launcher, taps, the clock. */
class Watch(bluetoothOn: Boolean = true) {
    private val app = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(bluetoothOn) }
    val sensor = FuelSensor(adapter)
    private val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
    val activity get() = controller.get() as MainActivity
    val screen get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView

    /** Creates, starts and resumes the activity. */
    fun start() = apply { controller.setup(); idle() }

    /** Answers the pending permission request as a user who taps Allow (or Deny). */
    fun answerPermissions(allow: Boolean = true) {
        val request = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    /** Starts the app with the sensor in range and lets it connect. */
    fun connect() = apply {
        sensor.advertise()
        start()
        answerPermissions()
        sensor.accept()
        idle()
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun shows(text: String) = screen.root.all().any { it.word == text }

    fun assertShows(vararg texts: String) = texts.forEach { assertTrue("\"$it\" not on screen:\n${screen.dump()}", shows(it)) }

    /** The commands the sensor received, in hex. */
    fun sent() = sensor.commands.map { bytes -> bytes.joinToString(" ") { "%02X".format(it) } }

    fun click(word: String) {
        screen.click(word)
        idle()
    }
}
