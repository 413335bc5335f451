package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** Answer with only a String code ("1000" = success) and a message. */
data class NormalMessageRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
