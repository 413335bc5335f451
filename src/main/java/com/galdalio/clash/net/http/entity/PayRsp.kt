package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** Order answer; code "1000" means the order (data) was created or its payment prepared. */
data class PayRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: Trade? = null
) : BaseRsp
