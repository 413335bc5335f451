/*
 * Holds a QR payment reply read from JSON: a code URL and a trade number, each left null when its
 * key is absent.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class QRPayRspData(
    @SerializedName("code_url")
    val code_url: String? = null,
    @SerializedName("outTradeNo")
    val outTradeNo: String? = null
): BaseRsp {
    override fun toString(): String {
        return "NodesRsp(code_url=${code_url}, outTradeNo=${outTradeNo})"
    }
}
