/*
 * Response wrapper with non-nullable code and message types and a nullable ParamData payload.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class UploadParamData(
    @SerializedName("code")
    val code: Int,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: ParamData?,
)
