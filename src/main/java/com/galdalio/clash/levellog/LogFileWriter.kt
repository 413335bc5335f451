/*
 * Appends formatted log lines to a per-process file under the app's files directory, rotating it
 * by size. init must run first to resolve the process name and create the applogs directory; until
 * then write silently drops events. Each write takes a lock, rotates if the file has reached 1
 * MiB, then opens the file, appends one line and closes it.
 */
package com.galdalio.clash.levellog

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object LogFileWriter {
    private lateinit var logDir: File
    private lateinit var logFile: File

    private val fileLock = ReentrantLock()

    /**
     * SimpleDateFormat is not thread-safe; it is only reached from write while the lock is held.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        val processName = resolveProcessName()

        logDir = File(context.filesDir, "applogs")
        if (!logDir.exists()) logDir.mkdirs()

        logFile = File(logDir, "$processName.log")
    }

    fun write(event: LogEvent) {
        if (!::logFile.isInitialized) return

        // The lock serializes rotation and appends coming from concurrent IO coroutines.
        fileLock.withLock {
            rotateLogs()
            FileWriter(logFile, true).use { fw ->
                PrintWriter(fw).use { pw ->
                    pw.println(formatLine(event))
                    pw.flush()
                }
            }
        }
    }

    // Keeps at most three rotated files (.1 newest, .3 oldest) once the log reaches 1 MiB
    private fun rotateLogs() {
        if (!logFile.exists() || logFile.length() < 1024 * 1024) return
        val fileName = logFile.name

        val log3 = File(logDir, "$fileName.3")
        if (log3.exists()) log3.delete()

        // Shifts .2 to .3 before .1 to .2, so no rename lands on a backup that still exists.
        for (i in 2 downTo 1) {
            val log = File(logDir, "$fileName.$i")
            if (log.exists()) {
                val nextLog = File(logDir, "$fileName.${i + 1}")
                log.renameTo(nextLog)
            }
        }

        val newestBackup = File(logDir, "$fileName.1")
        logFile.renameTo(newestBackup)

        // Same path as before; the next FileWriter append recreates the file empty.
        logFile = File(logDir, fileName)
    }

    private fun resolveProcessName(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            readCmdlineName()
        }
    }

    private fun readCmdlineName(): String {
        return try {
            val f = File("/proc/self/cmdline")
            // cmdline separates arguments with NUL, which trim keeps, so a trailing NUL becomes a
            // trailing underscore.
            f.readText().trim().replace(0.toChar(), '_')
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun formatLine(event: LogEvent): String {
        val time = dateFormat.format(Date(event.time))
        val pid = android.os.Process.myPid()
        // tid holds the thread name, not a numeric id.
        val tid = Thread.currentThread().name
        return buildString(256) {
            append("[").append(time).append("]")
            append("[").append(event.level.short).append("]")
            append("[pid=").append(pid).append(",tid=").append(tid).append("]")
            append("[").append(event.tag).append("] ")
            append(event.message)
            event.throwable?.let {
                append("\n")
                append(Log.getStackTraceString(it))
            }
        }
    }
}
