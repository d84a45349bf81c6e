/*
 * Coroutine body that waits one second, then requests permissions or connects.
 */
package com.zalrivel.fuel.presentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class AutoConnectDelay(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(1000)
        // Any state other than Idle after the wait skips the connect.
        if (activity.ble.state.value == BleFuelClient.ConnState.Idle) {
            activity.startOrRequestPermissionsThenConnect()
        }
    }
}
