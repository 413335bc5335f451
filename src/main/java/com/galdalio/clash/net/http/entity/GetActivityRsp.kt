/*
 * Gson-mapped activity response: declared non-null integer code, message and ActivityDataWrapper
 * payload.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class GetActivityRsp(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: ActivityDataWrapper
)
