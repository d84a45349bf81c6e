/*
 * Suspends 1500 ms in the caller's coroutine, then sets the sent flag to false.
 */
package com.zalrivel.fuel.presentation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class ClearSentFlag67(private val commandSentState: MutableState<Boolean>) {
    suspend fun run() { delay(1500); commandSentState.value = false }
}
