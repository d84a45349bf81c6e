/*
 * Saves the flow mode under "flow_mode" even when disconnected, then sends it as command 1 only
 * while connected.
 */
package com.zalrivel.fuel.presentation

import androidx.compose.runtime.MutableIntState
import androidx.core.content.edit

class FlowModeSender(
    private val activity: MainActivity,
    private val flowModeState: MutableIntState,
) {
    suspend fun run() {
        activity.prefs.edit { putInt("flow_mode", flowModeState.intValue) }
        if (activity.ble.state.value is BleFuelClient.ConnState.Connected) {
            // toByte keeps only the low 8 bits, so a mode of 300 goes out as 44.
            activity.ble.sendCommand(1, byteArrayOf(flowModeState.intValue.toByte()))
        }
    }
}
