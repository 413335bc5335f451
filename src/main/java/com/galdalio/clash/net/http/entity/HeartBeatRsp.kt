package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** Decrypted heartbeat answer; code 0 means the beat was taken. */
data class HeartBeatRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("msg")
    val msg: String? = null
) : BaseRsp
