package com.pelvarel.vpn.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

/**
 * Each call creates a new delegate object around the same implementation.
 */
fun IClashManager.wrap(): IClashManager = IClashManagerDelegate(this)

fun IProfileManager.wrap(): IProfileManager = IProfileManagerDelegate(this)

/**
 * The object behind a binder of this process. The VPN layer runs in the app's own process, so
 * every binder it is handed is a local one that implements the interface itself.
 */
fun <T : Any> IBinder.unwrap(kClass: KClass<T>): T {
    // Only the local object passes; a proxy for another process is not an instance of T.
    if (kClass.java.isInstance(this)) {
        return kClass.java.cast(this)!!
    }
    throw IllegalArgumentException("${kClass.java.name}: not a local binder of this process")
}
