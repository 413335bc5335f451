/*
 * Contract for talking to the engine. The tunnel state, provider, override, proxy-group, selection
 * and health-check calls suspend, while the four key getters are plain calls. ClashManager
 * implements it, and IClashManagerDelegate exposes an implementation as a Binder by forwarding
 * every call to it.
 */
package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.Provider
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState

interface IClashManager {
    suspend fun queryTunnelState(): TunnelState
    suspend fun queryProviders(): List<Provider>
    suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
    suspend fun patchSelector(group: String, name: String): Boolean
    suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup
    suspend fun healthCheck(group: String)

    /** Keys the engine derives from the given signing-certificate digest. */
    fun getSS1(sign: String): String
    fun getSS2(sign: String): String
    fun getRegisterKey(sign: String): String
    fun getRegisterKiv(sign: String): String
}
