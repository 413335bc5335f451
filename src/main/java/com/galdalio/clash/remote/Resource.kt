package com.galdalio.clash.remote

import kotlinx.coroutines.CompletableDeferred

/** A value that may not be there yet: get() waits until set() hands one; set(null) clears it. */
class Resource<T : Any> {
    private var value = CompletableDeferred<T>()

    fun set(v: T?) {
        synchronized(this) {
            if (v == null) {
                if (value.isCompleted) value = CompletableDeferred()
            } else {
                // A completed deferred can't take a second value, so a new value needs a fresh
                // one; waiters that already resumed keep the old one.
                if (value.isCompleted) value = CompletableDeferred(v) else value.complete(v)
            }
        }
    }

    suspend fun get(): T {
        // Only the current deferred is read under the lock; awaiting outside it lets set run
        // meanwhile.
        return synchronized(this) { value }.await()
    }
}
