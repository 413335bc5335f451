/*
 * Holds a date-and-time object read from JSON by Gson, with each field bound to the key named in
 * its annotation.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key missing from the JSON leaves that field null.
 */
data class CreationTime(
    @SerializedName("date")
    val date: Int? = null,
    @SerializedName("hours")
    val hours: Int? = null,
    @SerializedName("seconds")
    val seconds: Int? = null,
    @SerializedName("month")
    val month: Int? = null,
    @SerializedName("timezoneOffset")
    val timezoneOffset: Int? = null,
    @SerializedName("year")
    val year: Int? = null,
    @SerializedName("minutes")
    val minutes: Int? = null,
    @SerializedName("time")
    val time: Long? = null,
    @SerializedName("day")
    val day: Int? = null
)
