/*
 * Gson model pairing a numeric code with trade_no, payurl, qrcode and urlscheme strings.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Unlike the other replies here, it does not implement BaseRsp.
 */
data class BiLaiRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("trade_no")
    val trade_no: String? = null,
    @SerializedName("payurl")
    val payurl: String? = null,
    @SerializedName("qrcode")
    val qrcode: String? = null,
    @SerializedName("urlscheme")
    val urlscheme: String? = null,
)
