package com.pelvarel.vpn.core.model

/** One proxy group: its type, its members (sorted as asked) and the member now in use. */
data class ProxyGroup(
    val type: String,
    val proxies: List<Proxy>,
    val now: String,
)

/** A group member. delay is in ms: 0 unknown, 65535 unreachable. */
data class Proxy(
    val name: String,
    val type: String,
    val delay: Int,
)
