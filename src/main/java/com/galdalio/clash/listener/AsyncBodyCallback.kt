package com.galdalio.clash.listener

/** Result of a plain-text lookup (support or register page address). */
interface AsyncBodyCallback {
    /**
     * suc is suspend, so it must be called from a coroutine; err is not.
     */
    suspend fun suc(content: String)
    fun err()
}
