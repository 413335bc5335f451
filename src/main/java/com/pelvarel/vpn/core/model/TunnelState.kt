/*
 * Holds the tunnel mode the engine reports, one of three values.
 */
package com.pelvarel.vpn.core.model

data class TunnelState(val mode: Mode) {
    enum class Mode {
        Direct, Global, Rule
    }
}
