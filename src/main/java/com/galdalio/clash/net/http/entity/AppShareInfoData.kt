/*
 * Share text and link from a response's data object. Each stays null when its key is missing.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppShareInfoData(
    @SerializedName("shareInfo")
    val shareInfo: String? = null,
    @SerializedName("shareUrl")
    val shareUrl: String? = null
)
