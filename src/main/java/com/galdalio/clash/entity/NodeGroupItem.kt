package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

/** One proxy group as published in ServiceStore.nodes: name, type and its proxies' names. */
data class NodeGroupItem(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("type")
    val type: String = "",
    @SerializedName("proxies")
    val proxies: MutableList<String> = ArrayList()
)
