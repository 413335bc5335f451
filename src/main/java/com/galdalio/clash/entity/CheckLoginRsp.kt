package com.galdalio.clash.entity

import com.galdalio.clash.net.http.entity.BaseRsp
import com.google.gson.annotations.SerializedName

/** Decrypted session check; code 0 means the session is valid and data holds the account. */
data class CheckLoginRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("data")
    val data: UserData? = null
) : BaseRsp
