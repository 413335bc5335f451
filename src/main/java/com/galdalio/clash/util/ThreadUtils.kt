package com.galdalio.clash.util

import android.os.Handler
import android.os.Looper

object ThreadUtils {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        // On the main thread the runnable runs before this returns; from other threads it runs
        // later, after what is already queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
