package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

// 支付类型
data class PayType(
    @SerializedName("id") var id: Int? = null,
    @SerializedName("templateId") var templateId: Int? = null,
    @SerializedName("payModel") var payModel: Int? = null,
    @SerializedName("payChannel") var payChannel: String? = null,  //支付渠道
    @SerializedName("payType") var payType: Int? = null,
    @SerializedName("payParam") var payParam: String? = null,
    @SerializedName("payOrder") var payOrder: Int? = null,
    @SerializedName("sort") var sort: Int = 0,
)
