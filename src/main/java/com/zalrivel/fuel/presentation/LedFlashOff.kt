/*
 * Coroutine body that resets the shared LED flash flag to false after 800 milliseconds, ending the
 * flash TelemReceiver turns on.
 */
package com.zalrivel.fuel.presentation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class LedFlashOff(
    private val ledFlashState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(800)
        ledFlashState.value = false
    }
}
