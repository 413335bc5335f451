/*
 * Describes a recharge offer read from JSON: a list of grades plus template, user and gift-day
 * fields, all nullable. Unlike the reply classes beside it, it does not implement BaseRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class RechargeInfo(
    @SerializedName("gradeList")
    val grade: List<Grade>? = null,
    @SerializedName("customizedProduct")
    val customizedProduct: String? = null,
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("templateId")
    val templateId: Int? = null,
    @SerializedName("userId")
    val userId: String? = null,
    @SerializedName("firstPayGiftDay")
    val firstPayGiftDay: String? = null,
    @SerializedName("notFirstPayGiftDay")
    val notFirstPayGiftDay: String? = null
) {
    override fun toString(): String {
        return "RechargeInfo(gradeList=${grade}, customizedProduct=${customizedProduct}, id=${id}, templateId=${templateId}, userId=${userId})"
    }
}
