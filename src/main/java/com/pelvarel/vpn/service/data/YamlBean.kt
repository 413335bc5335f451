/*
 * Holds a YAML configuration as plain data: Config keeps top-level settings and a list of
 * YamlProxy entries, one per proxy server.
 */
package com.pelvarel.vpn.service.data

class YamlBean {

    data class Config(
        val mixedPort: Int = 0,
        val allowLan: Boolean = false,
        val bindAddress: String = "",
        val mode: String = "",
        val logLevel: String = "",
        val externalController: String = "",
        val dns: Map<String, Any> = emptyMap(),
        val proxies: List<YamlProxy> = emptyList()
    )


    /**
     * Unlike Config, no field has a default, so every value must be given.
     */
    data class YamlProxy(
        val name: String,
        val type: String,
        val server: String,
        val port: Int,
        val cipher: String,
        val password: String,
        val udp: Boolean,
    )
}
