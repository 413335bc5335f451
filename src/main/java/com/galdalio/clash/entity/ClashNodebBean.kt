package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

/** One proxy of the subscription (keys as in the Clash YAML); delay is set on the client. */
data class ClashNodebBean(
    @SerializedName("name")
    var name: String = "",
    @SerializedName("type")
    val type: String = "",
    @SerializedName("server")
    val server: String = "",
    @SerializedName("port")
    val port: Int = 0,
    @SerializedName("cipher")
    val cipher: String = "",
    @SerializedName("password")
    val password: String = "",
    @SerializedName("delay")
    var delay: Int = 0,
    @SerializedName("udp")
    val udp: Boolean = false
)
