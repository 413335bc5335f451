/*
 * Maps the msg, code and data JSON keys onto nullable fields.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName
import com.galdalio.clash.net.http.entity.BaseRsp

data class DomainRsp(
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: DomainData? = null) : BaseRsp {
    override fun toString(): String {
        // Builds the text by concatenation, so a null field prints as the word null.
        return "NodesRsp(msg=" + msg + ", code=" + code + ", data=" + data+")"
    }
}
