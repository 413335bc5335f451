package com.pelvarel.vpn.common.constants

/** Meta-data keys read from other packages' manifests. */
object Metadata {
    /**
     * The full key as written in the other package's meta-data.
     */
    const val GEOIP_FILE_NAME = "com.pelvarel.vpn.GEOIP_FILE_NAME"
}
