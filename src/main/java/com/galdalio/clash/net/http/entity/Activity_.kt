/*
 * Holds one activity record that Gson parses from JSON. Each property is read from the JSON key
 * named in its @SerializedName annotation.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Only clientTypeArray, startTime and endTime are declared nullable. Because clientTypeArray is
 * typed Any?, Gson fills it with whatever JSON shape arrives, such as a list or a map.
 */
data class Activity_(

	@SerializedName("id")
	val id: Int,

	@SerializedName("title")
	val title: String,

	@SerializedName("content")
	val content: String,

	@SerializedName("awardDay")
	val awardDay: Int,

	@SerializedName("vipRule")
	val vipRule: Int,

	@SerializedName("status")
	val status: Int,

	@SerializedName("redirectLink")
	val redirectLink: String,

	@SerializedName("copyContent")
	val copyContent: String,

	@SerializedName("clientType")
	val clientType: String,

	@SerializedName("clientTypeArray")
	val clientTypeArray: Any?,

	@SerializedName("startTime")
	val startTime: String?,

	@SerializedName("endTime")
	val endTime: String?,

	@SerializedName("createTime")
	val createTime: String
)
