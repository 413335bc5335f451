/*
 * Holds one server entry read from JSON, with each Gson key matching its property name. Node is
 * also Parcelable, so it can be passed inside a Parcel. Only country, city, id and pingTime can be
 * changed after construction. pingTime has no SerializedName, so Gson maps it by its field name.
 */
package com.galdalio.clash.entity

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Node(
    @SerializedName("nationalFlag")
    val nationalFlag: String? = null,
    @SerializedName("country")
    var country: String = "",
    @SerializedName("password")
    val password: String? = null,
    @SerializedName("protocol")
    val protocol: String? = null,
    @SerializedName("delay")
    val delay: Int? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("confuseMode")
    val confuseMode: String? = null,
    @SerializedName("encryptMode")
    val encryptMode: String? = null,
    @SerializedName("serverIp")
    val serverIp: String? = null,
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("serverPort")
    val serverPort: Int? = null,
    @SerializedName("tokenVerify")
    val tokenVerify: Int? = null,
    var pingTime :Int? = null
): Parcelable {
    // pingTime is left out of the text form
    override fun toString(): String {
        // Concatenation prints null fields as the word null, and password appears in the text.
        return "Node(nationalFlag=" + nationalFlag + ", country=" + country + ", password=" + password +
                ", protocol=" + protocol + ", delay=" + delay + ", city=" + city + ", confuseMode=" + confuseMode +
                ", encryptMode=" + encryptMode + ", serverIp=" + serverIp + ", id=" + id +
                ", serverPort=" + serverPort + ", tokenVerify=" + tokenVerify + ")"
    }
}
