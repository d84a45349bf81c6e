/*
 * Coroutine body that cancels any earlier polling job, then starts a fresh PollingLoop in the
 * given scope.
 */
package com.zalrivel.fuel.presentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PollingLauncher(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.pollingJob?.cancel()
        // When not Connected, polling stays stopped.
        if (activity.ble.state.value is BleFuelClient.ConnState.Connected) {
            activity.pollingJob = scope.launch(block = PollingLoop(activity))
        }
    }
}
