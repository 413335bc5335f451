/*
 * Holds mutable phToken, vpnToken and userId strings, each nullable and defaulting to null.
 */
package com.galdalio.clash.net.http.entity

data class Data(
    var phToken: String? = null,
    var vpnToken: String? = null,
    var userId: String? = null
)
