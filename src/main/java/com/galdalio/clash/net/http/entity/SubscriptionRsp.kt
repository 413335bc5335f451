/*
 * Parses a reply that carries its text under msg rather than message, and whose data defaults to
 * an empty string instead of null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

class SubscriptionRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("data")
    val data: String = "",
):BaseRsp {
    /**
     * Renders msg, code and data, because a plain class gets no generated toString the way a data
     * class does.
     */
    override fun toString(): String {
        return "SubscriptionRsp(msg=$msg, code=$code, data=$data)"
    }
}
