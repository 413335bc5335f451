/*
 * Has the same three nullable, mutable fields as Data, all defaulting to null.
 */
package com.galdalio.clash.net.http.entity

data class Data2(
    var phToken: String? = null,
    var vpnToken: String? = null,
    var userId: String? = null
)
