package com.pelvarel.vpn.common.util

import android.content.Context
import android.content.Intent
import kotlin.reflect.KClass

/**
 * Explicit intent for the given class inside this app.
 */
fun Context.getIntent(kClass: KClass<*>): Intent = Intent(this, kClass.java)

/** Broadcasts inside this app only: the receivers are registered as not exported. */
fun Context.sendBroadcastSelf(intent: Intent) {
    sendBroadcast(intent.setPackage(packageName))
}
