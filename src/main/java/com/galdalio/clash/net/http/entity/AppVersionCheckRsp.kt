/*
 * Gson model of a version check reply; unlike AppStopStatus, its code parses as an Int.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppVersionCheckRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val `data`: VersionCheckData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
