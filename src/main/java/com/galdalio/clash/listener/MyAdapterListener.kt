package com.galdalio.clash.listener

import com.galdalio.clash.net.http.entity.Activity_

/** Click on a promotion row's action. */
interface MyAdapterListener {
    /**
     * Receives the row's whole bean, not its position.
     */
    fun onMyItemChildClickListener(itemBean: Activity_)
}
