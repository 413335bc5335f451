package com.pelvarel.vpn.service.remote

import android.os.Binder

/**
 * Binder endpoint for IClashManager inside this process: it forwards every call to impl, so it
 * also serves as a local IClashManager.
 */
class IClashManagerDelegate(
    private val impl: IClashManager
) : Binder(), IClashManager by impl {
    /**
     * Binder clients check this string, so it must stay equal to DESCRIPTOR.
     */
    override fun getInterfaceDescriptor(): String {
        return DESCRIPTOR
    }

    companion object {
        const val DESCRIPTOR: String = "com.pelvarel.vpn.service.remote.IClashManager"
    }
}
