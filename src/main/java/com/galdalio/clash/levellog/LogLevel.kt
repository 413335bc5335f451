package com.galdalio.clash.levellog

/**
 * Level of one log line; short is the letter written into the log file.
 */
enum class LogLevel(val short: String) {
    /**
     * Each short is a single letter, matching logcat's level letters.
     */
    VERBOSE("V"),
    DEBUG("D"),
    INFO("I"),
    WARN("W"),
    ERROR("E")
}
