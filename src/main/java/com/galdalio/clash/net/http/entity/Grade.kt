/*
 * Holds one grade record that Gson decodes from JSON. Each property's @SerializedName key matches
 * a JSON field. Every property is nullable and defaults to null, so any key missing from the
 * payload leaves that property null. The data class supplies equals, hashCode and copy over all
 * listed properties, while toString is replaced by a hand-written version.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * amount, originalPrice, dividedAmount, firstDividedAmount, totalDistribution and monthlyAmount
 * are typed String, so a caller must parse them before any arithmetic; fields such as days,
 * giftDay and pagesize arrive as Int.
 */
data class Grade(
        @SerializedName("isUse") val isUse: Int? = null,
        @SerializedName("amount") val amount: String? = null,
        @SerializedName("gradeId") val gradeId: String? = null,
        @SerializedName("creationTime") val creationTime: CreationTime? = null,
        @SerializedName("originalPrice") val originalPrice: String? = null,
        @SerializedName("agentProduct") val agentProduct: Int? = null,
        @SerializedName("customizedProduct") val customizedProduct: String? = null,
        @SerializedName("templateId") val templateId: Int? = null,
        @SerializedName("agentLevel") val agentLevel: Int? = null,
        @SerializedName("totalDistribution") val totalDistribution: String? = null,
        @SerializedName("accountId") val accountId: Int? = null,
        @SerializedName("templateName") val templateName: String? = null,
        @SerializedName("appType") val appType: Int? = null,
        @SerializedName("dividedAmount") val dividedAmount: String? = null,
        @SerializedName("firstDividedAmount") val firstDividedAmount: String? = null,
        @SerializedName("pageno") val pageno: Int? = null,
        @SerializedName("grade") val grade: Int? = null,
        @SerializedName("pagesize") val pagesize: Int? = null,
        @SerializedName("days") val days: Int? = null,
        @SerializedName("giftDay") val giftDay: Int? = null,
        @SerializedName("startTime") val startTime: String? = null,
        @SerializedName("endTime") val endTime: String? = null,
        @SerializedName("id") val id: Int? = null,
        @SerializedName("monthlyAmount") val monthlyAmount: String? = null,
        @SerializedName("pushName") val pushName: String? = null,
        @SerializedName("stripePay") val stripePay: String? = null
){
    // Prints the fields in declaration order under the label GradeList, leaving out giftDay and
    // stripePay even though equals and hashCode still compare them; a null field renders as the
    // text null, and creationTime uses its own toString.
    override fun toString(): String {
        return "GradeList(isUse=$isUse, amount=$amount, gradeId=$gradeId, creationTime=$creationTime, originalPrice=$originalPrice, agentProduct=$agentProduct, customizedProduct=$customizedProduct, templateId=$templateId, agentLevel=$agentLevel, totalDistribution=$totalDistribution, accountId=$accountId, templateName=$templateName, appType=$appType, dividedAmount=$dividedAmount, firstDividedAmount=$firstDividedAmount, pageno=$pageno, grade=$grade, pagesize=$pagesize, days=$days, startTime=$startTime, endTime=$endTime, id=$id, monthlyAmount=$monthlyAmount, pushName=$pushName)"
    }
}
