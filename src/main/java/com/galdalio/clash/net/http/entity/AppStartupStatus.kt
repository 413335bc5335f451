/*
 * Startup response envelope carrying a ConnectId. Unlike the other envelopes here, code is read as
 * a String.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppStartupStatus(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: ConnectId? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
