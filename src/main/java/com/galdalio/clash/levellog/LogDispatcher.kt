/*
 * Moves each log event off the caller's thread by launching a coroutine on the IO dispatcher,
 * which passes the event to LogFileWriter.
 */
package com.galdalio.clash.levellog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object LogDispatcher {
    /**
     * SupervisorJob keeps one failed write from cancelling the scope for later writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun enqueue(event: LogEvent) {
        scope.launch {
            LogFileWriter.write(event)
        }
    }
}
