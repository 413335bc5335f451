/*
 * Response envelope holding a code, an AppDataInfoData payload and a message. Each field defaults
 * to null when absent.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppDataInfoRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: AppDataInfoData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
