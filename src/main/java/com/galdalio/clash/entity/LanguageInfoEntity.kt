/*
 * Describes one language option with an id, two strings and a mutable isChoose flag.
 */
package com.galdalio.clash.entity

data class LanguageInfoEntity(
    val id :Int,
    val language:String,
    val languageStr : String,
    var isChoose : Boolean,
)
