/*
 * Writes each connection state's class name into the shared text state and logs it.
 */
package com.zalrivel.fuel.presentation

import android.util.Log
import androidx.compose.runtime.MutableState

class StateLogger(
    private val stateTextState: MutableState<String>,
) : suspend (BleFuelClient.ConnState) -> Unit {

    override suspend fun invoke(state: BleFuelClient.ConnState) {
        // Falls back to "State" when simpleName is null, as for anonymous classes.
        stateTextState.value = state::class.simpleName ?: "State"
        Log.d("MainActivity", "BLE state: ${stateTextState.value}")
    }
}
