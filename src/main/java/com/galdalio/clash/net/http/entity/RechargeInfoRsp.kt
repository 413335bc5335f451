/*
 * Wraps a RechargeInfo under the data key together with a code and a message; here code is a
 * String, not an Int.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class RechargeInfoRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: RechargeInfo? = null,
    @SerializedName("message")
    val message: String? = null
): BaseRsp {
    override fun toString(): String {
        return "RechargeInfoRsp(code=${code}, data=${data}, message=${message})"
    }
}
