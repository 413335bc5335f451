/*
 * Update check result parsed by Gson; both flags default to false, and versionPath and illustrate
 * default to null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class VersionCheckData(
    @SerializedName("isUpgrade")
    val isUpgrade: Boolean = false,

    @SerializedName("isForce")
    val isForce: Boolean = false,

    @SerializedName("versionPath")
    val versionPath: String? = null,

    @SerializedName("illustrate")
    val illustrate: String? = null,
)
