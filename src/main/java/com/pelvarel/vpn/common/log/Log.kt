/*
 * Forwards each message and optional throwable to android.util.Log at debug, info, warning or
 * error level, always under TAG, so one logcat filter shows the whole VPN layer.
 */
package com.pelvarel.vpn.common.log

/** The VPN layer's log: android.util.Log under one fixed tag. */
object Log {
    const val TAG = "PelvarelVpn"

    fun d(message: String, throwable: Throwable? = null) {
        android.util.Log.d(TAG, message, throwable)
    }

    fun i(message: String, throwable: Throwable? = null) {
        android.util.Log.i(TAG, message, throwable)
    }

    fun w(message: String, throwable: Throwable? = null) {
        android.util.Log.w(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        android.util.Log.e(TAG, message, throwable)
    }
}
