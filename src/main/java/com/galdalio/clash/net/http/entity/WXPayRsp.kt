/*
 * Payment response implementing BaseRsp, with a string code, string data and an mwebUrl, all
 * defaulting to null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class WXPayRsp(
    @SerializedName("code")
    val code: String? = null,

    @SerializedName("data")
    val data: String? = null,

    @SerializedName("mwebUrl")
    val mwebUrl: String? = null,

    @SerializedName("message")
    val message: String? = null
) : BaseRsp
