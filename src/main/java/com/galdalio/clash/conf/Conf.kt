package com.galdalio.clash.conf

import android.content.Context

/**
 * App-wide constants: the log tag and the name of the single subscription profile kept in the VPN
 * core.
 */
object Conf {
    const val TAG = "GaldalioClash"

    /**
     * Returned for every context, so renaming it changes the profile name everywhere at once.
     */
    private const val CLASH_CONF_NAME = "galdalio_sub"

    /**
     * The profile name is the same for every context, so a null context (fragment.context,
     * MainApplication.app) gives it too.
     */
    @JvmStatic
    fun getClashConfName(ctx: Context?): String = CLASH_CONF_NAME
}
