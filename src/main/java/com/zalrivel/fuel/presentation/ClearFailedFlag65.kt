/*
 * Suspends 1500 ms in the caller's coroutine, then sets the failed flag to false.
 */
package com.zalrivel.fuel.presentation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class ClearFailedFlag65(private val commandFailedState: MutableState<Boolean>) {
    suspend fun run() { delay(1500); commandFailedState.value = false }
}
