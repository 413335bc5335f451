/*
 * Passes each engine request straight to the Clash object and adds only two things. patchOverride
 * broadcasts ACTION_OVERRIDE_CHANGED inside the app after the patch, and healthCheck runs on the
 * IO dispatcher. Every other call returns exactly what Clash returns.
 */
package com.pelvarel.vpn.service

import android.content.Context
import android.content.Intent
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.util.sendBroadcastSelf
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.Provider
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.remote.IClashManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's handle on the engine: queries, overrides, selection, health checks and keys. */
class ClashManager(private val context: Context) : IClashManager {
    override suspend fun queryTunnelState(): TunnelState = Clash.queryTunnelState()

    override suspend fun queryProviders(): List<Provider> = Clash.queryProviders()

    override suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride =
        Clash.queryOverride(slot)

    override suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        Clash.patchOverride(slot, configuration)
        // Sent only after Clash.patchOverride returns. If the patch throws, no broadcast goes out,
        // so listeners re-read the override only after a patch that went through.
        context.sendBroadcastSelf(Intent(Intents.ACTION_OVERRIDE_CHANGED))
    }

    override suspend fun patchSelector(group: String, name: String): Boolean =
        Clash.patchSelector(group, name)

    override suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        Clash.queryGroupNames(excludeNotSelectable)

    override suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup =
        Clash.queryGroup(name, proxySort)

    /**
     * Switches to Dispatchers.IO, so the check does not run on the caller's thread; the caller
     * still suspends until it ends.
     */
    override suspend fun healthCheck(group: String) = withContext(Dispatchers.IO) {
        Clash.healthCheck(group)
    }

    /**
     * The four key getters are not suspending and pass sign through unchanged.
     */
    override fun getSS1(sign: String): String = Clash.getSS1(sign)

    override fun getSS2(sign: String): String = Clash.getSS2(sign)

    override fun getRegisterKey(sign: String): String = Clash.getRegisterKey(sign)

    override fun getRegisterKiv(sign: String): String = Clash.getRegisterKiv(sign)
}
