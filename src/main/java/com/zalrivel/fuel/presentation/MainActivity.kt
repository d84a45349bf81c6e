/*
 * Runs the phone-free Wear OS screen for a BLE fuel client and ties that client's connection to
 * the activity lifecycle. onCreate builds the BleFuelClient and FuelDataSync, applies the saved
 * keep-awake preference to the window, then hands the activity itself to
 * MainActivityOnCreateContent, which reads ble, prefs, fuelDataSync and pollingJob. Connecting
 * goes through a permission check and starts only when the client is Idle on resume. Pausing
 * cancels pollingJob but keeps the BLE link; destroying stops both. ProgressBar and SetupPage are
 * stateless composables for that content, and SetupPage reports every user choice through its
 * callbacks.
 */
package com.zalrivel.fuel.presentation

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Picker
import androidx.wear.compose.material.RadioButton
import androidx.wear.compose.material.Switch
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.rememberPickerState
import kotlinx.coroutines.Job

/**
 * The permission launcher is registered in a field initializer, so it exists before the activity
 * reaches STARTED, which registerForActivityResult requires.
 */
class MainActivity : ComponentActivity() {

    // BLE core
    internal lateinit var ble: BleFuelClient

    // Fuel data sync helper
    internal lateinit var fuelDataSync: FuelDataSync

    // Polling job, cancelled when the activity pauses
    internal var pollingJob: Job? = null

    // Preferences (keep-awake flag)
    internal lateinit var prefs: SharedPreferences

    // Permissions flow
    private val reqPerms: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val allGranted = result.values.all { it }
        // all() is true on an empty map, so an empty result still starts the scan; if any
        // permission is denied no scan starts here, and a later onResume that finds the client
        // Idle checks again.
        if (allGranted) {
            Log.d("MainActivity", "Permissions granted, starting scan...")
            ble.startScanAndConnect()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Wire up BLE + sync
        ble = BleFuelClient(this)
        // Both lateinit fields must be set before setContent, because the content reads them and
        // an unset lateinit throws on first access.
        fuelDataSync = FuelDataSync(this)

        // Shared prefs
        prefs = getSharedPreferences("fuel_prefs", MODE_PRIVATE)

        // Apply "keep screen on" immediately
        val keepOn = prefs.getBoolean("keep_awake", false)
        // The flag is set or cleared before any UI is composed, so the first frame already follows
        // the stored keep_awake value, which defaults to off when missing.
        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The content lambda gets the activity, so ble, prefs, fuelDataSync and pollingJob are
        // shared state between this class and the UI.
        setContent {
            MaterialTheme {
                // MainActivityOnCreateContent receives the activity itself, giving it access to ble, prefs,
                // fuelDataSync and pollingJob.
                MainActivityOnCreateContent(this)()
            }
        }
    }

    /**
     * Requests BLE perms (if needed) then starts scan/connect.
     */
    internal fun startOrRequestPermissionsThenConnect() {
        // The whole required list is passed to the launcher even if only one entry is missing;
        // already-granted entries come back granted, so allGranted still depends on the missing
        // ones.
        val perms = BlePerms.required()
        val missing = perms.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing) {
            reqPerms.launch(perms)
        } else {
            ble.startScanAndConnect()
        }
    }

    /* ───────── lifecycle ───────── */

    override fun onResume() {
        super.onResume()

        // Start connecting if idle.
        if (ble.state.value == BleFuelClient.ConnState.Idle) {
            Log.d("MainActivity", "App resumed in Idle, trying to connect...")
            // Only the Idle state triggers this; resuming while the client is in any other state
            // does nothing here, and the polling job cancelled in onPause is not restarted in this
            // method.
            startOrRequestPermissionsThenConnect()
        }
    }

    override fun onPause() {
        // pollingJob may be null if no polling ever started; the safe call makes the cancel a
        // no-op then, and whoever restarts polling must assign a new Job.
        super.onPause()
        // Keep BLE connection; just stop the polling job.
        pollingJob?.cancel()
    }

    override fun onDestroy() {
        // The client is stopped before super.onDestroy so teardown happens while the activity is
        // still valid; cancelling an already-cancelled job is harmless.
        ble.stop()
        pollingJob?.cancel()
        super.onDestroy()
    }

    /* ───────── simple progress bar ───────── */

    @Composable
    internal fun ProgressBar(value: Float, color: Color) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .height(8.dp)
                .background(Color.DarkGray)
        ) {
            // The fraction is clamped to 0..1, so 1.3 draws a full bar and -0.2 an empty one; a
            // value of 0.5 fills half the track, which is itself 0.8 of the parent width, so 0.4
            // of the parent.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(value.coerceIn(0f, 1f))
                    .background(color)
            )
        }
        // Each call adds its own 12dp gap below the bar, so stacked bars are spaced without extra
        // spacers.
        Spacer(Modifier.height(12.dp))
    }

    /* ───────── Setup page ─────────
       Controls:
       - Tank capacity picker
       - Keep Display Awake
       - Use Flow for Tank Level (flow mode)
       - Calibrate, Restart ESP-NOW and Clear Errors buttons
    */

    @Composable
    internal fun SetupPage(
        keepAwake: Boolean,
        onToggleKeepAwake: (Boolean) -> Unit,

        // Master control to use Flow for Tank Level
        useFlowForTank: Boolean,
        onToggleUseFlowForTank: (Boolean) -> Unit,

        flowMode: Int,                 // 0=linear, 1=high, 2=low
        onFlowModeChange: (Int) -> Unit,

        // 0–2000L
        onSetTankSize: (Float) -> Unit,

        // Calibration actions
        onCalibrate: () -> Unit,
        onRestartEspNow: () -> Unit,
        onClearErrors: () -> Unit,

        onExit: () -> Unit,
    ) {
        // Option index equals liters, giving 0 to 2000 L without wrapping; the picker starts at 20
        // L each time this state is created, not at any stored tank size.
        val state = rememberPickerState(initialNumberOfOptions = 2001, initiallySelectedOption = 20, repeatItems = false)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Calibrate Tank", color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.title3)
            Spacer(Modifier.height(8.dp))
            Text("Swipe up/down to change tank size", color = Color.Gray, textAlign = TextAlign.Center, style = MaterialTheme.typography.body2)

            Spacer(Modifier.height(16.dp))
            Picker(state = state, contentDescription = "Tank capacity in liters", modifier = Modifier.size(120.dp, 200.dp)) { Text("$it L", color = Color.White) }

            // Only pressing the button sends the value, so scrolling alone changes nothing; option
            // 150 is sent as 150.0f.
            Button(onClick = { onSetTankSize(state.selectedOption.toFloat()) }, modifier = Modifier.fillMaxWidth(0.9f).height(64.dp)) { Text("Set Tank Size", color = Color.White) }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Keep Awake", color = Color.White)
                // The switch shows the keepAwake passed in, so it only moves if the caller updates
                // that value from the callback.
                Switch(checked = keepAwake, onCheckedChange = onToggleKeepAwake)
            }

            // Master "Use Flow for Tank Level" toggle
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Use Flow for Tank Level", color = Color.White)
                Switch(checked = useFlowForTank, onCheckedChange = onToggleUseFlowForTank)
            }


            Column(
                horizontalAlignment = Alignment.CenterHorizontally, // keeps each radio + label centered
                verticalArrangement = Arrangement.Top
            ) {

                Text("Flow Mode", color = Color.White, style = MaterialTheme.typography.body1)

                // Codes 0, 1 and 2 map to Linear, High and Low; any other flowMode leaves all
                // three radios unselected.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Linear
                    RadioButton(
                        selected = flowMode == 0,
                        onClick = { onFlowModeChange(0) }
                    )
                    Text("Linear", color = Color.White)

                    // High
                    RadioButton(
                        selected = flowMode == 1,
                        onClick = { onFlowModeChange(1) }
                    )
                    Text("High", color = Color.White)

                    // Low
                    RadioButton(
                        selected = flowMode == 2,
                        onClick = { onFlowModeChange(2) }
                    )
                    Text("Low", color = Color.White)
                }
            }

            // Calibration buttons
            Button(onClick = onCalibrate, modifier = Modifier.fillMaxWidth(0.8f).height(60.dp)) { Text("Calibrate", color = Color.White) }

            // This and the neighbouring buttons only invoke the caller's callbacks; nothing is
            // sent from SetupPage itself.
            Button(onClick = onRestartEspNow, modifier = Modifier.fillMaxWidth(0.8f).height(60.dp)) { Text("Restart ESP-NOW", color = Color.White) }
            Button(onClick = onClearErrors, modifier = Modifier.fillMaxWidth(0.8f).height(60.dp)) { Text("Clear Errors", color = Color.White) }

            Spacer(Modifier.height(16.dp))
            // Leaving the page is left to onExit; SetupPage keeps no visibility state of its own.
            Button(onClick = onExit) { Text("Back", color = Color.White) }
        }
    }
}
