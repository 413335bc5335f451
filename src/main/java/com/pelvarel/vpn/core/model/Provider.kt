package com.pelvarel.vpn.core.model

/** A proxy provider of the loaded profile (its name and the vehicle it is fetched by). */
data class Provider(
    val name: String,
    val vehicleType: String,
)
