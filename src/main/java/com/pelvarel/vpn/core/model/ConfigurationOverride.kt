package com.pelvarel.vpn.core.model

/**
 * Settings laid over the loaded profile. A null field leaves the profile's own value in force.
 */
data class ConfigurationOverride(
    var mode: TunnelState.Mode? = null,
)
