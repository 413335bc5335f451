/*
 * Holds a code and message reply whose data stays an untyped JsonElement, so a JSON object, array
 * or primitive all parse.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SendSmsRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: JsonElement? = null,
    @SerializedName("message")
    val message: String? = null
):BaseRsp
