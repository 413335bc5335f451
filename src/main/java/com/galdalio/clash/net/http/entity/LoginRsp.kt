package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Login answer; code "1000" means success and data holds the tokens and user id.
 */
data class LoginRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: Data? = null
) : BaseRsp
