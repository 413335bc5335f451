package com.galdalio.clash.entity

/** One pay channel of an order, built from a PayType row. */
data class RechargeModelEntity(
    val payModel: Int,
    val payChannel: String,
    val payParam: String,
    val payType: Int,
    val payOrder: Int,
    val sort: Int
)
