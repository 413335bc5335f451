/*
 * Gson fills a registration reply into nullable fields that default to null, with data parsed into
 * a nested RegisterData object.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class RegisterRsp(
    @SerializedName("validityPeriod")
    val validityPeriod: String? = null,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: RegisterData? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("userid")
    val userid: String? = null
):BaseRsp
