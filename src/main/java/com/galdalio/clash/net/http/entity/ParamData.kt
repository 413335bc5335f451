package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** Temporary upload credentials (an STS AssumeRole result). */
data class ParamData(
    @SerializedName("credentials")
    val credentials: Credentials? = null,
    @SerializedName("assumedRoleUser")
    val assumedRoleUser: AssumedRoleUser? = null,
    @SerializedName("requestId")
    val requestId: String? = null
)
