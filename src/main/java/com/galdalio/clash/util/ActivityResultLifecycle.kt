package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * A short-lived lifecycle for one activityResultRegistry.register call: created before the block,
 * started when the block calls start (after registering), destroyed when the block returns, which
 * unregisters the launcher.
 */
class ActivityResultLifecycle : LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        return try {
            // LifecycleRegistry requires the main thread, so every state change runs on
            // Dispatchers.Main.
            withContext(Dispatchers.Main.immediate) { registry.currentState = Lifecycle.State.CREATED }
            block(this) {
                registry.currentState = Lifecycle.State.STARTED
            }
        } finally {
            // NonCancellable makes DESTROYED happen even when the caller was cancelled; without it
            // the launcher would stay registered.
            withContext(Dispatchers.Main.immediate + NonCancellable) {
                registry.currentState = Lifecycle.State.DESTROYED
            }
        }
    }
}
