/*
 * Holds the two Boolean flags read from the data object of a ShowNode reply.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class ShowNodeInfo(
    @SerializedName("countryFlag")
    val countryFlag: Boolean,
    @SerializedName("screenshotFlag")
    val screenshotFlag: Boolean
)
