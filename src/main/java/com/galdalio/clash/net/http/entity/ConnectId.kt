/*
 * Wraps one id from JSON; when the key is absent, id stays -1.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class ConnectId(
    @SerializedName("id")
    val id: Int? = -1
)
