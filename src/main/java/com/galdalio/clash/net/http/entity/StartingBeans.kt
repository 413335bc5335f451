/*
 * Mutable holder for a reply whose data parses into StartingBg; unlike the reply classes here, it
 * does not implement BaseRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class StartingBeans(
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("data")
    var data: StartingBg? = null,
    @SerializedName("message")
    var message: String? = null,
)
