/*
 * Sign-in response implementing BaseRsp; its code is kept as text, and its payload is
 * VipSignRspData.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class VipSignRsp(
    // 状态码
    @SerializedName("code")
    val code: String? = null,
    // 返回数据
    @SerializedName("data")
    val data: VipSignRspData? = null,
    // 提示信息
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
