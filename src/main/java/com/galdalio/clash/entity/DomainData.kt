/*
 * Pairs a list of domain strings with an integer proxyPattern value.
 */
package com.galdalio.clash.entity

data class DomainData(
    val domain: List<String>,
    val proxyPattern: Int
)
