/*
 * Coroutine body that hands one telemetry reading, fixed at construction, to the activity's
 * fuelDataSync for publishing.
 */
package com.zalrivel.fuel.presentation

import kotlinx.coroutines.CoroutineScope

class PublishTelemetry(
    private val activity: MainActivity,
    private val telem: BleTelem,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.fuelDataSync.publishFuelData(telem)
    }
}
