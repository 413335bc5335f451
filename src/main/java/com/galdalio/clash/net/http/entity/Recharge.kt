/*
 * Carries recharge day counts and amounts as non-null numbers, with both amounts held as Long.
 */
package com.galdalio.clash.net.http.entity

data class Recharge(
    val freeDays : Int,
    val totalTime : Int,
    val amountTotal: Long,
    val amountPer: Long
) : BaseRsp {
    override fun toString(): String {
        return "Recharge(freeDays=$freeDays, totalTime=$totalTime, amountTotal=$amountTotal, amountPer=$amountPer)"
    }
}
