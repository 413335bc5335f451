/*
 * Orders a proxy group's members may be sorted in when queried.
 */
package com.pelvarel.vpn.core.model

enum class ProxySort {
    Default, Title, Delay
}
