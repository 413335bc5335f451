package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * 消费记录
 */
data class ExpensesRecord(
    @SerializedName("rechargeDate")
val rechargeDate: String? = null,

//订单编号
@SerializedName("orderNumber")
val orderNumber: String? = null,
//支付方式
@SerializedName("payType")
val payType: Int? = null,

    @SerializedName("rechargeValidity")
val rechargeValidity: String? = null,

    @SerializedName("pointCard")
    val pointCard: String? = null,

    @SerializedName("actuallyPaid")
val actuallyPaid: String? = null,

    @SerializedName("id")
val id: Int? = null,

    @SerializedName("rechargeDays")
val rechargeDays: Int? = null,

    @SerializedName("rechargeMoney")
val rechargeMoney: String? = null,

    @SerializedName("reportFlag")
var reportFlag: Boolean? = null,

    @SerializedName("rechargeMins")
val rechargeMins: Int = 0
)
