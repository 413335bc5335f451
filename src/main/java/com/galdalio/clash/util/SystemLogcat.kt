package com.galdalio.clash.util

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Reads the crash records of this process back from the system log.
 */
object SystemLogcat {

    /**
     * AndroidRuntime errors hold the Java crash, DEBUG info the native crash dump, and "*:S"
     * silences every other tag.
     */
    private val crashTags = arrayOf("AndroidRuntime:E", "DEBUG:I", "*:S")

    /**
     * The last crash lines logcat holds ("" when logcat can't be read); call it off the main
     * thread.
     */
    fun dumpCrash(): String {
        return try {
            val process = ProcessBuilder(listOf("logcat", "-d", "-v", "threadtime") + crashTags)
                .redirectErrorStream(true)
                .start()
            // Read to the end before waitFor; "-d" makes logcat exit after the dump, and an unread
            // full pipe could block it.
            val text = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
            process.waitFor()
            text
        } catch (e: Exception) {
            ""
        }
    }
}
