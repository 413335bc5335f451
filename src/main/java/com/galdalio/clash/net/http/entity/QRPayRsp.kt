/*
 * BaseRsp response parsed by Gson; its text field reads JSON key msg, payload QRPayRspData.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class QRPayRsp(
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("code") val code: Int? = null,
    @SerializedName("data") val data: QRPayRspData? = null
) : BaseRsp
