/*
 * Gson-mapped envelope for the expense-record reply: a string code and message around an
 * ExpensesRecordData payload, typed as BaseRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * 消费记录
 */
data class ExpensesRecordRsp(
    @SerializedName("code")
val code: String? = null,

    @SerializedName("data")
val data: ExpensesRecordData? = null,

    @SerializedName("message")
val message: String? = null
): BaseRsp {
        /**
         * Prints the default class-name-and-hash form, not the fields.
         */
        override fun toString(): String {
            return super.toString()
        }
    }
