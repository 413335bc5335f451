package com.galdalio.clash.util

import android.app.Application
import com.galdalio.clash.app.MainApplication

object CommonUtils {

    /**
     * The running application; MainApplication sets it first thing in onCreate.
     */
    @JvmStatic
    fun getApp(): Application {
        // Throws if called before MainApplication has set app.
        return MainApplication.app!!
    }

    /**
     * An account name is a phone number, an e-mail address, or 4 to 32 letters, digits and
     * underscores (the device accounts).
     */
    @JvmStatic
    fun checkUsername(username: String): Boolean {
        if (Utils.isEmail(username) || Utils.isPhoneNumber(username)) {
            return true
        }
        // "user_01" passes; "abc" (too short) and "a-b-c-d" (hyphens) fail.
        return Regex("^[A-Za-z0-9_]{4,32}$").matches(username)
    }
}
