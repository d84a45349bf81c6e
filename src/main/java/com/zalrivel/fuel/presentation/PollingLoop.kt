package com.zalrivel.fuel.presentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PollingLoop(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    // Sends command 0x09 every 10 seconds while the scope is active.
    override suspend fun invoke(scope: CoroutineScope) {
        // The loop exits once cancelled; delay also throws on cancellation.
        while (scope.isActive) {
            // Sent before waiting, so the first poll happens immediately.
            activity.ble.sendCommand(0x09)
            delay(10000)
        }
    }
}
