/*
 * Receives each FetchStatus step of a profile fetch; it has one method, so a lambda fits.
 */
package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.core.model.FetchStatus

fun interface IFetchObserver {
    fun updateStatus(status: FetchStatus)
}
