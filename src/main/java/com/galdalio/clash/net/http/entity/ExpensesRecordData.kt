/*
 * Gson-mapped page of expense records, holding a total count and the JSON "rows" array as
 * expensesRecords.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * 消费记录
 */
data class ExpensesRecordData(
    @SerializedName("total")
val total: Int? = null,

    @SerializedName("rows")
val expensesRecords: List<ExpensesRecord>? = null
) {
        /**
         * Labels the list "rows", after its JSON key.
         */
        override fun toString(): String {
            return "ExpensesRecordData(total=$total, rows=$expensesRecords)"
        }
    }
