package com.galdalio.clash.entity

/** Routing mode of the connect screen: rule-based (PAC) or global. */
enum class ProxyMode {
    /**
     * Adding or reordering constants shifts their ordinals and the order of values().
     */
    PAC, GLOBAL
}
