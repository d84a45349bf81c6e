/*
 * Stores each telemetry value for the UI; a non-null reading also flashes the LED and gets
 * published.
 */
package com.zalrivel.fuel.presentation

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TelemReceiver(
    private val scope: CoroutineScope,
    private val telemState: MutableState<BleTelem?>,
    private val ledFlashState: MutableState<Boolean>,
    private val activity: MainActivity,
) : suspend (BleTelem?) -> Unit {

    override suspend fun invoke(telem: BleTelem?) {
        // Null is stored too, clearing the displayed reading.
        telemState.value = telem
        if (telem != null) {
            Log.d("MainActivity", "Received telemetry: $telem")
            ledFlashState.value = true
            // Launched separately so a slow publish never holds back the 800 ms flash reset.
            scope.launch(block = PublishTelemetry(activity, telem))
            scope.launch(block = LedFlashOff(ledFlashState))
        }
    }
}
