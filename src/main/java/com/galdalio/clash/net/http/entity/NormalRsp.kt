package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Answer whose data is a plain string (for example a point balance); code "1000" means success.
 */
data class NormalRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: String? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
