/*
 * Hides API-level differences. The version code comes from longVersionCode on API 28+ and is
 * widened from the int versionCode before that. Services start as foreground services on API 26+.
 */
package com.pelvarel.vpn.common.compat

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build

val PackageInfo.versionCodeCompat: Long
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }

fun startForegroundServiceCompat(context: Context, intent: Intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
    } else {
        context.startService(intent)
    }
}
