/*
 * Holds registration details read from JSON: phone number, user id and validity period, all kept
 * as nullable strings.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class RegisterData(
    @SerializedName("phoneNumber")
    val phoneNumber: String? = null,
    @SerializedName("userid")
    val userid: String? = null,
    @SerializedName("validityPeriod")
    val validityPeriod: String? = null
) {
    override fun toString(): String {
        return "RegisterData(phoneNumber=${phoneNumber}, userid=${userid}, validityPeriod=${validityPeriod})"
    }
}
