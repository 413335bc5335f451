/*
 * Stand-in for the native proxy engine that com.pelvarel.vpn.core.Clash bridges to (a JNI library
 * on a device, which a JVM cannot load). It does the engine's part that the VPN layer calls:
 * - loads a profile's YAML (SnakeYAML), keeping its proxies, proxy groups, providers and mode;
 *   a document without proxies is refused;
 * - adds the GLOBAL select group (DIRECT, REJECT, every proxy and every group);
 * - keeps the Persist and Session overrides; the effective mode is Session, then Persist, then
 *   the YAML's own mode (rule when absent); a mode change takes effect at once;
 * - answers the group queries and the selector;
 * - measures delays by a timed TCP connect, only to proxies on 127.0.0.1 (others stay unknown);
 * - derives the four keys from the signature it is given (stubs.engine.SignatureKeys);
 * - records the tunnel's start and stop (there is no TUN device here).
 */
package com.pelvarel.vpn.core

import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.Provider
import com.pelvarel.vpn.core.model.Proxy
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import stubs.engine.SignatureKeys
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.EnumMap
import kotlin.concurrent.thread

object Clash {
    enum class OverrideSlot {
        Persist, Session
    }

    const val GLOBAL = "GLOBAL"
    private const val DIRECT = "DIRECT"
    private const val REJECT = "REJECT"
    private const val TIMEOUT_DELAY = 65535
    private const val CONNECT_TIMEOUT_MS = 2000

    private class Node(val name: String, val type: String, val server: String, val port: Int)

    private class Group(val name: String, val type: String, val members: List<String>)

    private class Config(
        val mode: TunnelState.Mode,
        val proxies: Map<String, Node>,
        val groups: List<Group>,
        val providers: List<Provider>,
    )

    private val lock = Any()
    private var config: Config? = null
    private val overrides = EnumMap<OverrideSlot, ConfigurationOverride>(OverrideSlot::class.java)
    private val selections = HashMap<String, String>()
    private val delays = HashMap<String, Int>()

    @Volatile
    var tunnelRunning: Boolean = false
        private set

    @Volatile
    var accessControl: String = ""
        private set

    @Volatile
    var accessControlPackages: Set<String> = emptySet()
        private set

    /** Parses and checks a profile without loading it; throws IllegalArgumentException. */
    fun verify(yaml: String) {
        parse(yaml)
    }

    fun load(file: File) {
        val parsed = parse(file.readText())
        synchronized(lock) {
            config = parsed
        }
    }

    fun startTunnel(accessControl: String, packages: Set<String>) {
        this.accessControl = accessControl
        this.accessControlPackages = packages
        tunnelRunning = true
    }

    fun stopTunnel() {
        tunnelRunning = false
    }

    fun queryTunnelState(): TunnelState = synchronized(lock) { TunnelState(effectiveMode()) }

    fun queryOverride(slot: OverrideSlot): ConfigurationOverride =
        synchronized(lock) { overrides[slot]?.copy() ?: ConfigurationOverride() }

    fun patchOverride(slot: OverrideSlot, override: ConfigurationOverride) {
        synchronized(lock) { overrides[slot] = override.copy() }
    }

    fun clearOverride(slot: OverrideSlot) {
        synchronized(lock) { overrides.remove(slot) }
    }

    fun queryProviders(): List<Provider> = synchronized(lock) { config?.providers ?: emptyList() }

    /**
     * In Global mode GLOBAL comes first, then the profile's groups; otherwise the profile's groups
     * alone. excludeNotSelectable keeps only select groups.
     */
    fun queryGroupNames(excludeNotSelectable: Boolean): List<String> = synchronized(lock) {
        val cfg = config ?: return emptyList()
        val groups = cfg.groups
            .filter { !excludeNotSelectable || it.type == "select" }
            .map { it.name }
        if (effectiveMode() == TunnelState.Mode.Global) listOf(GLOBAL) + groups else groups
    }

    fun queryGroup(name: String, sort: ProxySort): ProxyGroup = synchronized(lock) {
        val cfg = config ?: return ProxyGroup("", emptyList(), "")
        val group = findGroup(cfg, name) ?: return ProxyGroup("", emptyList(), "")
        val proxies = group.members.map { Proxy(it, memberType(cfg, it), memberDelay(cfg, it, HashSet())) }
        val sorted = when (sort) {
            ProxySort.Default -> proxies
            ProxySort.Title -> proxies.sortedBy { it.name }
            ProxySort.Delay -> proxies.sortedBy { if (it.delay <= 0) Int.MAX_VALUE else it.delay }
        }
        ProxyGroup(group.type, sorted, now(cfg, group))
    }

    /** True only for a select group that has name among its members. */
    fun patchSelector(group: String, name: String): Boolean = synchronized(lock) {
        val cfg = config ?: return false
        val target = findGroup(cfg, group) ?: return false
        if (target.type != "select" || name !in target.members) return false
        selections[group] = name
        true
    }

    /** Measures every proxy reachable from the group, in parallel, and keeps the delays. */
    fun healthCheck(group: String) {
        val nodes = synchronized(lock) {
            val cfg = config ?: return
            val target = findGroup(cfg, group) ?: return
            val found = LinkedHashMap<String, Node>()
            collectNodes(cfg, target, found, HashSet())
            found.values.toList()
        }
        val results = HashMap<String, Int>()
        nodes.map { node ->
            thread {
                val delay = probe(node)
                synchronized(results) { results[node.name] = delay }
            }
        }.forEach { it.join() }
        synchronized(lock) { delays.putAll(results) }
    }

    fun getSS1(sign: String): String = SignatureKeys.derive(SignatureKeys.SS1, sign)

    fun getSS2(sign: String): String = SignatureKeys.derive(SignatureKeys.SS2, sign)

    fun getRegisterKey(sign: String): String = SignatureKeys.derive(SignatureKeys.REGISTER_KEY, sign)

    fun getRegisterKiv(sign: String): String = SignatureKeys.derive(SignatureKeys.REGISTER_KIV, sign)

    private fun effectiveMode(): TunnelState.Mode =
        overrides[OverrideSlot.Session]?.mode
            ?: overrides[OverrideSlot.Persist]?.mode
            ?: config?.mode
            ?: TunnelState.Mode.Rule

    private fun findGroup(cfg: Config, name: String): Group? {
        if (name == GLOBAL && cfg.groups.none { it.name == GLOBAL }) {
            return Group(GLOBAL, "select", listOf(DIRECT, REJECT) + cfg.proxies.keys + cfg.groups.map { it.name })
        }
        return cfg.groups.firstOrNull { it.name == name }
    }

    private fun memberType(cfg: Config, name: String): String = when (name) {
        DIRECT -> "direct"
        REJECT -> "reject"
        else -> cfg.proxies[name]?.type ?: findGroup(cfg, name)?.type ?: ""
    }

    private fun memberDelay(cfg: Config, name: String, visiting: MutableSet<String>): Int {
        cfg.proxies[name]?.let { return delays[it.name] ?: 0 }
        val group = findGroup(cfg, name) ?: return 0
        if (!visiting.add(name)) return 0
        return memberDelay(cfg, now(cfg, group), visiting)
    }

    /** The member in use: the selection of a select group, the fastest of a url-test group. */
    private fun now(cfg: Config, group: Group): String {
        if (group.members.isEmpty()) return ""
        return when (group.type) {
            "select" -> selections[group.name]?.takeIf { it in group.members } ?: group.members[0]
            "url-test" -> group.members
                .map { it to memberDelay(cfg, it, hashSetOf(group.name)) }
                .filter { it.second in 1 until TIMEOUT_DELAY }
                .minByOrNull { it.second }?.first ?: group.members[0]
            "fallback" -> group.members.firstOrNull {
                memberDelay(cfg, it, hashSetOf(group.name)) in 1 until TIMEOUT_DELAY
            } ?: group.members[0]
            else -> group.members[0]
        }
    }

    private fun collectNodes(cfg: Config, group: Group, out: MutableMap<String, Node>, visiting: MutableSet<String>) {
        if (!visiting.add(group.name)) return
        for (member in group.members) {
            val node = cfg.proxies[member]
            if (node != null) {
                out[node.name] = node
            } else {
                findGroup(cfg, member)?.let { collectNodes(cfg, it, out, visiting) }
            }
        }
    }

    /** Only proxies on this machine are contacted; any other server keeps delay 0 (unknown). */
    private fun probe(node: Node): Int {
        if (node.server != "127.0.0.1" && node.server != "localhost") return 0
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", node.port), CONNECT_TIMEOUT_MS) }
            ((System.nanoTime() - start) / 1_000_000).toInt().coerceIn(1, TIMEOUT_DELAY - 1)
        } catch (e: Exception) {
            TIMEOUT_DELAY
        }
    }

    private fun parse(yaml: String): Config {
        val root = try {
            Yaml(SafeConstructor(LoaderOptions())).load<Any?>(yaml)
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid YAML: ${e.message}", e)
        }
        require(root is Map<*, *>) { "invalid profile: not a mapping" }

        val proxies = LinkedHashMap<String, Node>()
        (root["proxies"] as? List<*>)?.forEach { item ->
            val map = item as? Map<*, *> ?: throw IllegalArgumentException("invalid proxy entry")
            val name = map["name"]?.toString() ?: throw IllegalArgumentException("proxy without name")
            proxies[name] = Node(
                name,
                map["type"]?.toString() ?: "",
                map["server"]?.toString() ?: "",
                map["port"]?.toString()?.toIntOrNull() ?: 0,
            )
        }
        val providers = (root["proxy-providers"] as? Map<*, *>)?.map { (name, value) ->
            Provider(name.toString(), ((value as? Map<*, *>)?.get("type") ?: "").toString())
        } ?: emptyList()
        require(proxies.isNotEmpty() || providers.isNotEmpty()) { "invalid profile: no proxies" }

        val groups = (root["proxy-groups"] as? List<*>)?.map { item ->
            val map = item as? Map<*, *> ?: throw IllegalArgumentException("invalid proxy group entry")
            val name = map["name"]?.toString() ?: throw IllegalArgumentException("proxy group without name")
            // A group without a type is taken as select here, whereas the engine refuses it.
            // Members that a group draws from providers through use are not added either.
            Group(
                name,
                map["type"]?.toString() ?: "select",
                (map["proxies"] as? List<*>)?.map { it.toString() } ?: emptyList(),
            )
        } ?: emptyList()
        val known = proxies.keys + groups.map { it.name } + listOf(DIRECT, REJECT)
        for (group in groups) {
            group.members.firstOrNull { it !in known }?.let {
                throw IllegalArgumentException("proxy group ${group.name}: unknown member $it")
            }
        }

        val mode = when (root["mode"]?.toString()?.lowercase()) {
            "global" -> TunnelState.Mode.Global
            "direct" -> TunnelState.Mode.Direct
            else -> TunnelState.Mode.Rule
        }
        // Rules, DNS and listener settings are not read here, although the engine routes traffic
        // by the profile's rules.
        return Config(mode, proxies, groups, providers)
    }
}
