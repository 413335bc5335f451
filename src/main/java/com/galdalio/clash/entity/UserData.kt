/*
 * Holds one user account record decoded from JSON by Gson, with each SerializedName key binding a
 * property to the JSON field of the same name. The nested userVpnList decodes into UserVpnListItem
 * entries, and the custom toString gives a text form of most of the fields.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and keys missing
 * from the JSON keep these defaults. All fields are nullable except vpnExpireTime, so a missing
 * expiry reads as 0, not null. As a data class, equals and hashCode compare all eighteen
 * properties.
 */
data class UserData(
    @SerializedName("identifier")
    val identifier: String? = null,
    @SerializedName("selectProductId")
    val selectProductId: Int? = null,
    @SerializedName("vpnServerIntervalTime")
    val vpnServerIntervalTime: Int? = null,
    @SerializedName("productName")
    val productName: String? = null,
    @SerializedName("expired")
    val expired: Boolean? = null,
    @SerializedName("vpnExpireTime")
    val vpnExpireTime: Long = 0,
    @SerializedName("mobilePhone")
    val mobilePhone: String? = null,
    @SerializedName("needBuy")
    val needBuy: Boolean? = null,
    @SerializedName("identityType")
    val identityType: String? = null,
    @SerializedName("userVpnList")
    val userVpnList: List<UserVpnListItem>? = null,
    @SerializedName("identityId")
    val identityId: String? = null,
    @SerializedName("nickname")
    val nickname: String? = null,
    @SerializedName("vpnServerToken")
    val vpnServerToken: String? = null,
    @SerializedName("userCommand")
    val userCommand: String? = null,
    @SerializedName("logSwitch")
    val logSwitch: String? = null,
    @SerializedName("intervalTime")
    val intervalTime: Int? = null,
    @SerializedName("openVpn")
    val openVpn: Boolean? = null,
    @SerializedName("isPerfect")
    val isPerfect: Boolean? = null
) {
    // userCommand, logSwitch and isPerfect are left out of the text form
    override fun toString(): String =
        "UserData(identifier=$identifier, selectProductId=$selectProductId, " +
            "vpnServerIntervalTime=$vpnServerIntervalTime, productName=$productName, expired=$expired, " +
            "vpnExpireTime=$vpnExpireTime, mobilePhone=$mobilePhone, needBuy=$needBuy, " +
            "identityType=$identityType, userVpnList=$userVpnList, identityId=$identityId, " +
            "nickname=$nickname, vpnServerToken=$vpnServerToken, intervalTime=$intervalTime, " +
            "openVpn=$openVpn)"
}
