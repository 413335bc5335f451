/*
 * Carries an order's payment details, filled by Gson from the JSON keys named in each
 * SerializedName annotation; every constructor parameter has a default, and only payUrl and
 * payType can be reassigned after construction.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class Trade(
    @SerializedName("payUrl")
    var payUrl: String? = null,

    @SerializedName("payType")
    var payType: List<PayType>? = null,

    @SerializedName("totalFee")
    val totalFee: String? = null,

    @SerializedName("outTradeNo")
    val outTradeNo: String? = null,

    @SerializedName("rechargeDays")
    val rechargeDays: String? = null,

    @SerializedName("userId")
    val userId: String? = null,

    @SerializedName("app_format")
    val appFormat: String? = null,

    @SerializedName("payModel")
    val payModel: Int=0,
) {
    /**
     * Replaces the generated data-class text and leaves payType, appFormat and payModel out of it.
     */
    override fun toString(): String {
        return "Trade(totalFee=$totalFee, outTradeNo=$outTradeNo, rechargeDays=$rechargeDays, userId=$userId,payUrl=$payUrl)"
    }
}
