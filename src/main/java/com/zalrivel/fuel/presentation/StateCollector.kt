/*
 * Coroutine body that feeds every BLE connection state into a StateLogger, keeping the given text
 * state current.
 */
package com.zalrivel.fuel.presentation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class StateCollector(
    private val activity: MainActivity,
    private val stateTextState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until cancelled or the flow ends.
        activity.ble.state.collectLatest(StateLogger(stateTextState))
    }
}
