/*
 * Plain pair of arn and assumedRoleId, both declared as non-null strings.
 */
package com.galdalio.clash.net.http.entity

data class AssumedRoleUser(
    val arn: String,
    val assumedRoleId: String
)
