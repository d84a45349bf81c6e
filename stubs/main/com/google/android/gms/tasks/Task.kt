// Stand-in for Play services' Task (not on Maven Central), with what kotlinx-coroutines-play-services'
// await() calls. The Data Layer stand-in answers at once, so each task is complete when handed out.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

open class Task<TResult> internal constructor(val result: TResult) {
    val isComplete get() = true
    val isCanceled get() = false
    val exception: Exception? get() = null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}
