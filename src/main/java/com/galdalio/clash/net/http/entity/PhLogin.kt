/*
 * Mutable holder for a mobile number, a vpn value and a purchase flag.
 */
package com.galdalio.clash.net.http.entity

data class PhLogin(
    // 手机号码
    var mobile: String? = null,

    var vpn: String? = null,

    // 是否需要购买
    var needBuy: Boolean? = null,
)
