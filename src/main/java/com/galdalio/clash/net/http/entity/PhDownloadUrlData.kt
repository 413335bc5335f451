/*
 * Gson-parsed download link, read from JSON key apploadUrl, plus an optional notice.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class PhDownloadUrlData(
    @SerializedName("apploadUrl") val downloadUrl: String = "",
    @SerializedName("notice") val notice: String? = null
)
