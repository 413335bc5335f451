package com.galdalio.clash.levellog

import android.util.Log
import com.tencent.mmkv.MMKV

/**
 * Behaviour log: every line goes to logcat; while the behaviour log is switched on
 * (MMKV BehaviorLogSwitch) it is also queued for the log file.
 */
object AppLog {

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        record(LogLevel.INFO, tag, msg, null)
    }

    fun e(tag: String, msg: String, tr: Throwable?) {
        Log.e(tag, msg, tr)
        record(LogLevel.ERROR, tag, msg, tr)
    }

    private fun record(level: LogLevel, tag: String, msg: String, tr: Throwable?) {
        // The switch is read on every call, so turning it off stops queuing at once; the logcat
        // output never depends on it.
        if (MMKV.defaultMMKV().decodeBool("BehaviorLogSwitch", false)) {
            LogDispatcher.enqueue(LogEvent(System.currentTimeMillis(), level, tag, msg, tr))
        }
    }
}
