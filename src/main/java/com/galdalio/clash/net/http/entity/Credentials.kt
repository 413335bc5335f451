/*
 * Groups a security token with an access key id and its secret.
 */
package com.galdalio.clash.net.http.entity

data class Credentials(
    val securityToken: String,
    val accessKeySecret: String,
    val accessKeyId: String
)
