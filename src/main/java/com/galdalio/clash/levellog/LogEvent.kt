/*
 * Holds one log record: epoch-millisecond time, level, tag, message and optional throwable.
 */
package com.galdalio.clash.levellog

data class LogEvent(
    val time: Long,
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable? = null
)
