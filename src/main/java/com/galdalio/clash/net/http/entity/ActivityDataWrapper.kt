package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** The data of GetActivityRsp: one page of promotions. */
data class ActivityDataWrapper(
    @SerializedName("data")
    val data: ActivityPage? = null
)

/** One page of promotions. */
data class ActivityPage(
    @SerializedName("total")
    val total: Int? = null,
    @SerializedName("list")
    val list: MutableList<Activity_>? = null
)
