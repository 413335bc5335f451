package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** Password-change answer; code is an Int (1000 = success). */
data class NormalRspChangePsw(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
