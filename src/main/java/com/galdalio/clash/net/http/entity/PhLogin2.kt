/*
 * Same three nullable mutable fields as PhLogin, declared as a distinct type.
 */
package com.galdalio.clash.net.http.entity

data class PhLogin2(
    // 手机号码
    var mobile: String? = null,

    var vpn: String? = null,

    // 是否需要购买
    var needBuy: Boolean? = null,
)
