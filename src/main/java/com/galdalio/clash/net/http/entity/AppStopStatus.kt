/*
 * Gson model of a stop reply whose code is text and whose data nests a ConnectId.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppStopStatus(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: ConnectId? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
