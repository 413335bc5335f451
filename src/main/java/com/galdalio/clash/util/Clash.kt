package com.galdalio.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.pelvarel.vpn.common.compat.startForegroundServiceCompat
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.util.sendBroadcastSelf
import com.pelvarel.vpn.service.TunService

/**
 * Starts the VPN service. A non-null result is the system's VPN consent intent: the caller shows
 * it and calls again once the user agreed; nothing is started then.
 */
fun Context.startClashService(): Intent? {
    // Null when the user already consented, so the service can be started right away.
    val consent = VpnService.prepare(this)
    if (consent != null) return consent
    // Started as a foreground service so it may start while the app is in the background; the
    // service must then call startForeground promptly.
    startForegroundServiceCompat(this, Intent(this, TunService::class.java))
    return null
}

/**
 * The extension and this function would both compile to the same static method, so this one needs
 * its own JVM name.
 */
@JvmName("startClashServiceOf")
fun startClashService(context: Context): Intent? = context.startClashService()

/** Asks the running VPN service to stop; it answers with ACTION_CLASH_STOPPED. */
fun Context.stopClashService() {
    // The broadcast is sent to this app only; stopping happens once the service handles it.
    sendBroadcastSelf(Intent(Intents.ACTION_CLASH_REQUEST_STOP))
}

@JvmName("stopClashServiceOf")
fun stopClashService(context: Context) = context.stopClashService()
