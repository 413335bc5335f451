package com.galdalio.clash.entity

/** An installed app in the per-app proxy list; icon is a Base64 PNG. */
data class AppInfoEntity(
    val label: String,
    val packageName: String,
    val icon: String,
    var isChoose: Boolean
)
