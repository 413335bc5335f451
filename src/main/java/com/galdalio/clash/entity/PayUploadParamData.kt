/*
 * Gson fills these from the payment-intent reply; code here is a String, not an Int.
 */
package com.galdalio.clash.entity

import com.galdalio.clash.net.http.entity.BaseRsp
import com.google.gson.annotations.SerializedName

/** Stripe payment-intent answer; data carries the client secret. */
data class PayUploadParamData(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: PayClientSecret? = null
) : BaseRsp

/**
 * The default means a missing clientSecret parses to null instead of failing.
 */
data class PayClientSecret(
    @SerializedName("clientSecret")
    val clientSecret: String? = null
)
