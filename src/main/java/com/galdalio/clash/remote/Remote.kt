package com.galdalio.clash.remote

import android.content.Context

object Remote {
    val broadcasts: Broadcasts = Broadcasts()

    /** Called once by the Application: starts listening to the VPN layer's broadcasts. */
    fun launch(context: Context) {
        // The application context outlives any activity and is the same on every call, so a
        // repeated launch returns early in register.
        broadcasts.register(context.applicationContext)
    }
}
