/*
 * Holds one product entry of a user's VPN list; each JSON field is optional and defaults to null.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

data class UserVpnListItem(
    @SerializedName("expireTime")
    val expireTime: Long? = null,
    @SerializedName("productId")
    val productId: Int? = null,
    @SerializedName("productName")
    val productName: String? = null
)
