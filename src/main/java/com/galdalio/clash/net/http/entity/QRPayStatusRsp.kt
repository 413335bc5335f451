/*
 * Holds a QR payment status reply: an integer code and a message, each null when absent from the
 * JSON.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class QRPayStatusRsp(
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("code")
    val code: Int? = null
): BaseRsp {
    override fun toString(): String {
        return "QRPayRsp(msg=${msg}, code=${code}"
    }
}
