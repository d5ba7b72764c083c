// Stand-in for Google Play services' Task, only as far as kotlinx-coroutines-play-services'
// Task.await() reads a finished one: its result or its exception.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {
    fun isComplete() = true
    fun isCanceled() = false
    fun getException(): Exception? = exception
    @Suppress("UNCHECKED_CAST")
    fun getResult(): T = result as T
}
