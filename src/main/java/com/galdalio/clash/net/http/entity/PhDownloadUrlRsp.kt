/*
 * Gson-parsed response implementing BaseRsp, carrying a code, a message and the nested
 * PhDownloadUrlData under data.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class PhDownloadUrlRsp(
    @SerializedName("code") val code: Int? = null,
    @SerializedName("data") val data: PhDownloadUrlData? = null,
    @SerializedName("message") val message: String? = null
): BaseRsp
