/*
 * Gson-mapped SMS-code reply with only a code and message, both null when absent.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class GetSMSCodeRsp (   @SerializedName("code") val code: Int? = null,
                             @SerializedName("message") val message: String? = null) :BaseRsp
