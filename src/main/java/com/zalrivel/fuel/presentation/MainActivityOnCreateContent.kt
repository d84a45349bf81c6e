/*
 * Builds the main watch screen as a composable, reading the activity's preferences, BLE client and
 * helper composables. State lives in remembered holders, seeded once from preferences. Launched
 * effects feed telemetry and connection text into that state and start polling and flow-mode
 * sending. Each composition derives tank capacity, remaining liters, percentage and runtime from
 * the latest telemetry plus saved settings, then draws either the setup page or the dashboard.
 * Setup callbacks send BLE commands only while connected and raise a two-second "Sent!" or "Not
 * connected!" overlay.
 */
package com.zalrivel.fuel.presentation

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Main screen content composed by MainActivity.onCreate.
 */
internal class MainActivityOnCreateContent(private val mainActivity: MainActivity) {
    /**
     * Called by the activity as a composable; every state read below ties recomposition to that
     * holder, so a telemetry update redraws the whole screen.
     */
    @Composable
    operator fun invoke() {
        // State
        val telemState = remember { mutableStateOf<BleTelem?>(null) }
        // Shown next to the LED dot and handed to StateCollector; "Idle" appears until that
        // collector writes a value.
        val stateTextState = remember { mutableStateOf("Idle") }
        val ledFlashState = remember { mutableStateOf(false) }
        val showSetupState = remember { mutableStateOf(false) }
        val commandSentState = remember { mutableStateOf(false) }
        val commandFailedState = remember { mutableStateOf(false) }
        // The preference reads sit inside remember, so they run only on first composition; later
        // changes reach these holders only through the setup callbacks.
        val keepAwakeState = remember { mutableStateOf(mainActivity.prefs.getBoolean("keep_awake", false)) }
        val useFlowForTankState = remember { mutableStateOf(mainActivity.prefs.getBoolean("use_flow_tank", false)) }
        val flowModeState = remember { mutableIntStateOf(mainActivity.prefs.getInt("flow_mode", 0)) }

        // Scope of this composition: the overlay timers launched in it are cancelled if the
        // content leaves composition.
        val scope = rememberCoroutineScope()
        
        // Persisted Tank Capacity logic
        val persistedCapacityState = remember { mutableFloatStateOf(mainActivity.prefs.getFloat("tank_cap_L", 50f)) }
        
        // A Unit key starts each of these three effects once on entering composition, and
        // recomposition never restarts them.
        LaunchedEffect(Unit) { TelemCollector(mainActivity, scope, telemState, ledFlashState)(this) }
        LaunchedEffect(Unit) { StateCollector(mainActivity, stateTextState)(this) }
        LaunchedEffect(Unit) { AutoConnectDelay(mainActivity)(this) }
        // Keyed on the connection state's value, so each change (read again on recomposition)
        // restarts the launcher, which polls only while connected.
        LaunchedEffect(mainActivity.ble.state.value) { PollingLauncher(mainActivity)(this) }
        // Keyed on the mode value, so each selection on the setup page cancels the previous sender
        // and starts a new one with the current mode.
        LaunchedEffect(flowModeState.intValue) { FlowModeSender(mainActivity, flowModeState).run() }

        // Until the first packet arrives, telem is null and every reading below falls back to
        // zero.
        val telem = telemState.value
        val tankPct = telem?.tankPct ?: 0f
        val displayTankL = telem?.tankLiters ?: 0f
        val totalLiters = telem?.totalLiters ?: 0f
        val flowLpm = telem?.flowLpm ?: 0f
        val pressureKpa = telem?.pressureKpa ?: 0f
        val battV = telem?.battV ?: 0f
        
        // Calculate the tank capacity for calculation and display
        val tankCapacityLiters: Float? = telem?.tankCapacity?.takeIf { it > 0f }
            ?: persistedCapacityState.floatValue.takeIf { it > 0f }
            ?: if (telem != null && telem.tankPct > 0.1f) (telem.tankLiters / (telem.tankPct / 100f)) else null

        // Capacity comes from telemetry if positive, else the saved value (default 50), else it is
        // derived from liters and percent, e.g. 12 L at 30% gives 12 / 0.30 = 40 L; the 0.1% floor
        // avoids dividing by a near-zero percentage. With the flow option on, remaining fuel is
        // capacity minus totalLiters, e.g. 50 − 12 = 38 L, clamped so a total above capacity shows
        // 0.
        val finalDisplayTankL = if (useFlowForTankState.value && tankCapacityLiters != null) {
            (tankCapacityLiters - totalLiters).coerceIn(0f, tankCapacityLiters)
        } else {
            // With the option off, or no capacity known, the sensor's own liter reading is shown.
            displayTankL
        }

        // Calculate percentage based on that (capacity-based if known)
        val finalDisplayTankPct = if (tankCapacityLiters != null && tankCapacityLiters > 0f) {
            (finalDisplayTankL / tankCapacityLiters) * 100f
        } else {
            // The sensor percentage is used only when no capacity is known; otherwise it is
            // recomputed, e.g. 38 / 50 × 100 = 76%.
            tankPct
        }

        // Calculate Runtime
        val runtimeStr = if (flowLpm > 0.01f && finalDisplayTankL > 0) {
            // Minutes left = liters / flow, truncated: 38 L at 2.5 L/min gives 15.2, so "15m"; 150
            // L at 1.2 L/min gives 125, so "2h 5m".
            val totalMins = (finalDisplayTankL / flowLpm).toInt()
            val h = totalMins / 60
            val m = totalMins % 60
            if (h > 0) "${h}h ${m}m" else "${m}m"
        } else {
            "--"
        }

        // The callbacks below capture this value from the composition that built them, so a tap
        // uses the connection state as of the last redraw.
        val isConnected = mainActivity.ble.state.value is BleFuelClient.ConnState.Connected

        // UI
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).padding(horizontal = 16.dp, vertical = if (LocalConfiguration.current.screenWidthDp > 400) 100.dp else 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The setup page replaces the dashboard, but the overlays at the end of this Box still
            // draw over either one.
            if (showSetupState.value) {
                mainActivity.SetupPage(
                    keepAwake = keepAwakeState.value,
                    onToggleKeepAwake = { 
                        keepAwakeState.value = it
                        mainActivity.prefs.edit { putBoolean("keep_awake", it) }
                        if (it) {
                            // The flag acts on this activity's window at once, alongside the saved
                            // preference.
                            mainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    },
                    useFlowForTank = useFlowForTankState.value,
                    onToggleUseFlowForTank = {
                        useFlowForTankState.value = it
                        mainActivity.prefs.edit { putBoolean("use_flow_tank", it) }
                    },
                    flowMode = flowModeState.intValue,
                    onFlowModeChange = { flowModeState.intValue = it },
                    onSetTankSize = { size ->
                        if (isConnected) {
                            // The size goes out as a 4-byte little-endian IEEE float after command
                            // code 0x03.
                            val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(size).array()
                            mainActivity.ble.sendCommand(0x03, payload)
                            
                            // Save it locally as well
                            mainActivity.prefs.edit { putFloat("tank_cap_L", size) }
                            // Writing the state triggers recomposition, so the capacity chain
                            // picks up the new size whenever telemetry carries no positive
                            // capacity; offline taps save nothing.
                            persistedCapacityState.floatValue = size
                            
                            commandSentState.value = true
                            // Each tap starts its own timer, so after two taps within 2 s the
                            // first timer clears the overlay early.
                            scope.launch {
                                delay(2000)
                                commandSentState.value = false
                            }
                        } else {
                            // Offline, nothing is sent; only the failure overlay shows for 2 s.
                            commandFailedState.value = true
                            scope.launch {
                                delay(2000)
                                commandFailedState.value = false
                            }
                        }
                    },
                    onCalibrate = {
                        if (isConnected) {
                            // Code 0x04 carries no payload; the overlay handling matches the
                            // tank-size callback.
                            mainActivity.ble.sendCommand(0x04)
                            commandSentState.value = true
                            scope.launch {
                                delay(2000)
                                commandSentState.value = false
                            }
                        } else {
                            commandFailedState.value = true
                            scope.launch {
                                delay(2000)
                                commandFailedState.value = false
                            }
                        }
                    },
                    onRestartEspNow = {
                        if (isConnected) {
                            // Same pattern with code 0x05 and no payload.
                            mainActivity.ble.sendCommand(0x05)
                            commandSentState.value = true
                            scope.launch {
                                delay(2000)
                                commandSentState.value = false
                            }
                        } else {
                            commandFailedState.value = true
                            scope.launch {
                                delay(2000)
                                commandFailedState.value = false
                            }
                        }
                    },
                    onClearErrors = {
                        if (isConnected) {
                            // Same pattern with code 0x08 and no payload.
                            mainActivity.ble.sendCommand(0x08)
                            commandSentState.value = true
                            scope.launch {
                                delay(2000)
                                commandSentState.value = false
                            }
                        } else {
                            commandFailedState.value = true
                            scope.launch {
                                delay(2000)
                                commandFailedState.value = false
                            }
                        }
                    },
                    onExit = { showSetupState.value = false }
                )
            } else {
                // Vertical scrolling lets the dashboard be taller than the screen.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text("Zalrivel Fuel", color = Color.White, style = MaterialTheme.typography.title2, textAlign = TextAlign.Center)

                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stateTextState.value,
                            fontSize = 12.sp,
                            color = Color.White,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.width(8.dp))
                        // Green while ledFlashState is true; that holder is shared with
                        // TelemCollector, so the dot follows its writes.
                        Box(Modifier.size(14.dp).background(if (ledFlashState.value) Color.Green else Color(0xFFAAAAAA), shape = CircleShape))
                    }

                    Spacer(Modifier.height(12.dp))

                    Text("Fuel: ${formatPercentOrDefault(finalDisplayTankPct)}", color = Color.White)
                    // Progress is a 0–1 fraction, so 76% becomes 0.76.
                    CircularProgressIndicator(
                        progress = finalDisplayTankPct / 100f,
                        modifier = Modifier.size(100.dp),
                        strokeWidth = 8.dp,
                        indicatorColor = Color.Green,
                        trackColor = Color.DarkGray
                    )

                    Spacer(Modifier.height(16.dp))

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // When no capacity could be found, the formatter receives null.
                        Text("Tank ${formatLitersOrDefault(tankCapacityLiters)}", color = Color.White, style = MaterialTheme.typography.title3)
                        Text("(${formatLitersOrDefault(finalDisplayTankL)} Remaining)", color = Color.Gray, fontSize = 14.sp)
                    }

                    Spacer(Modifier.height(12.dp))

                    Text(
                        text = "Runtime: $runtimeStr",
                        color = if (flowLpm > 0.01f) Color.Yellow else Color.Gray,
                        fontSize = 16.sp
                    )

                    Spacer(Modifier.height(16.dp))

                    // The flow row appears only once telemetry exists, while pressure and battery
                    // rows show zeros before that.
                    if (telem != null) {
                        Text("Flow: ${formatFlowOrDefault(flowLpm)}", color = Color.White)
                        // Bar value is flow / 10, so 5 L/min passes 0.5.
                        mainActivity.ProgressBar(value = flowLpm / 10f, color = Color.Cyan)
                        Spacer(Modifier.height(8.dp))
                    }

                    Text("Pressure: ${formatPressureOrDefault(pressureKpa)}", color = Color.White)
                    // Pressure is scaled by 20 and battery volts by 5, e.g. 3.7 V passes 0.74.
                    mainActivity.ProgressBar(value = pressureKpa / 20f, color = Color.Yellow)

                    Text("Batt: ${formatBattOrDefault(battV)}", color = Color.White)
                    mainActivity.ProgressBar(value = battV / 5f, color = Color.Red)

                    Spacer(Modifier.height(24.dp))

                    // Only sets the flag; the next composition swaps in the setup page, whose
                    // onExit clears it.
                    Button(onClick = { showSetupState.value = true }) { Text("Setup", color = Color.White) }
                }
            }
            
            // Success Overlay
            if (commandSentState.value) {
                // Declared after the page content in the Box, so it draws on top; if both flags
                // are set, the failure overlay covers this one.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Sent!", color = Color.Green, style = MaterialTheme.typography.title1, textAlign = TextAlign.Center)
                }
            }
            
            // Failure Overlay
            if (commandFailedState.value) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Not connected!", color = Color.Red, style = MaterialTheme.typography.title1, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
