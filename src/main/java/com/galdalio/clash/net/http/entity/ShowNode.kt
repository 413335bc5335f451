/*
 * Holds a reply whose code is an Int, unlike the String codes elsewhere, with data parsed into
 * ShowNodeInfo.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class ShowNode(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: ShowNodeInfo? = null,
    @SerializedName("message")
    val message: String? = null
):BaseRsp
