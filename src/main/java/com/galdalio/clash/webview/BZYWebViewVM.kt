/*
 * Sends a payment-status check for one trade number, using the stored username and token, through
 * the base view model's doAsyncDelay.
 */
package com.galdalio.clash.webview

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class BZYWebViewVM: BaseViewMode() {

    /**
     * Missing MMKV keys decode to the "" default passed here, so the request then carries empty
     * phoneNumber or phToken values.
     */
    fun wxCheckPayStatus(outTradeNo: String) {
        val phoneNumber: String =
            MMKV.defaultMMKV().decodeString("remember_username","")!!
        val phToken: String =
            MMKV.defaultMMKV().decodeString("ph_token","")!!
        val reqMap = hashMapOf(
            "phoneNumber" to phoneNumber,
            "outTradeNo" to outTradeNo,
            "phToken" to phToken,
        )
        val objectApi = NetService.instances.createHttps(HttpApi::class.java)
        // The request tag, 2000L and a lambda are handed to doAsyncDelay. pcPayStatus runs only
        // when that lambda is invoked.
        doAsyncDelay(HttpReqType.APP_WX_PAY_STATUS, 2000L){
            return@doAsyncDelay objectApi.pcPayStatus(reqMap)
        }
    }

}
