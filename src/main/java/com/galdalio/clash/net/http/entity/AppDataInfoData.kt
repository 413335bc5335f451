/*
 * Payload under AppDataInfoRsp's data key. A missing key keeps its default, null or an empty
 * string.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppDataInfoData(
    @SerializedName("dataGiftdays")
    val dataGiftdays: Int? = null,
    @SerializedName("rewardTotalAmount")
    val rewardTotalAmount: String? = ""
)
