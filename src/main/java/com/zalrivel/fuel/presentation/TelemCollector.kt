/*
 * Coroutine body that sends each reading of the BLE telemetry flow to a TelemReceiver.
 */
package com.zalrivel.fuel.presentation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class TelemCollector(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val telemState: MutableState<BleTelem?>,
    private val ledFlashState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        // The receiver launches into the scope given at construction, so its coroutines are not
        // cancelled when collectLatest moves on to a newer value.
        activity.ble.telem.collectLatest(
            TelemReceiver(scope, telemState, ledFlashState, activity)
        )
    }
}
