/*
 * When the JSON omits them, exist defaults to false and img to null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class StartingBg(
    @SerializedName("exist")
    var exist: Boolean = false,
    @SerializedName("img")
    var img: String? = null,
)
