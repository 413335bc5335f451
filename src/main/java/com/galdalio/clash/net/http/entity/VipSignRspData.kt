/*
 * Payload of VipSignRsp; its one minute count defaults to null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class VipSignRspData(
    // 分钟数
    @SerializedName("signGiftmins")
    val signGiftmins: Int? = null
)
