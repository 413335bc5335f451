package com.pelvarel.vpn.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.wrap
import com.pelvarel.vpn.service.sideload.readGeoipDatabaseFrom
import com.pelvarel.vpn.service.store.ServiceStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID

/**
 * The VPN layer as the screens drive it: ProfileManager and ClashManager through wrap(), the
 * subscription served from 127.0.0.1, and the service started and stopped through the util
 * functions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnLayerTest {
    private lateinit var app: Application
    private lateinit var server: HttpServer
    private lateinit var openPort: ServerSocket
    private var closedPort = 0
    private val received = mutableListOf<Intent>()

    private val recorder = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { received.add(it) }
        }
    }

    private fun yaml() = """
        mode: rule
        proxies:
          - {name: node-a, type: ss, server: 127.0.0.1, port: ${openPort.localPort}, cipher: aes-128-gcm, password: p}
          - {name: node-b, type: ss, server: 127.0.0.1, port: $closedPort, cipher: aes-128-gcm, password: p}
        proxy-groups:
          - {name: Proxy, type: select, proxies: [auto, node-a, node-b]}
          - {name: auto, type: url-test, proxies: [node-a, node-b]}
        rules:
          - MATCH,Proxy
    """.trimIndent()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        openPort = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
        closedPort = ServerSocket(0).use { it.localPort }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/sub") { exchange ->
            val body = yaml().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/missing") { exchange ->
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()

        Clash.clearOverride(Clash.OverrideSlot.Session)
        Clash.clearOverride(Clash.OverrideSlot.Persist)
        val filter = IntentFilter().apply {
            addAction(Intents.ACTION_NODE_LIST)
            addAction(Intents.ACTION_CLASH_STARTED)
            addAction(Intents.ACTION_CLASH_STOPPED)
            addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
            addAction(Intents.ACTION_PROFILE_UPDATE_FAILED)
        }
        app.registerReceiver(recorder, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        server.stop(0)
        openPort.close()
        ShadowVpnService.reset()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun actions() = received.map { it.action }

    /** The screens' order: create, look up, activate, patch in the URL, commit. */
    private suspend fun subscribe(pm: IProfileManager, path: String, statuses: MutableList<FetchStatus>): UUID {
        val uuid = pm.create(Profile.Type.Url, "sub")
        val profile = pm.queryByUUID(uuid)!!
        pm.setActive(profile)
        pm.patch(profile.uuid, profile.name, url(path), 1000 * 60 * 30L)
        pm.commit(profile.uuid, IFetchObserver { statuses.add(it) })
        return uuid
    }

    @Test
    fun profileFromUrlIsCommittedAndPublishesNodes() = runBlocking {
        val pm: IProfileManager = ProfileManager(app).wrap()
        val statuses = mutableListOf<FetchStatus>()
        val uuid = subscribe(pm, "/sub", statuses)
        idle()

        assertEquals(
            listOf(FetchStatus.Action.FetchConfiguration, FetchStatus.Action.Verifying, FetchStatus.Action.Completed),
            statuses.map { it.action }
        )
        val active = pm.queryActive()!!
        assertEquals(uuid, active.uuid)
        assertTrue(active.imported)
        assertEquals(url("/sub"), active.source)
        assertEquals(listOf(uuid), pm.queryAll().map { it.uuid })

        assertTrue(actions().contains(Intents.ACTION_NODE_LIST))
        assertTrue(actions().contains(Intents.ACTION_PROFILE_UPDATE_COMPLETED))
        val groups = JsonParser.parseString(ServiceStore(app).nodes).asJsonArray
            .map { Gson().fromJson(it.asString, Map::class.java) }
        assertEquals(listOf("Proxy", "auto"), groups.map { it["name"] })
        assertEquals(listOf("select", "url-test"), groups.map { it["type"] })
        assertEquals(listOf("auto", "node-a", "node-b"), groups[0]["proxies"])
    }

    @Test
    fun proxySelectedInRuleAndGlobalMode() = runBlocking {
        subscribe(ProfileManager(app).wrap(), "/sub", mutableListOf())
        val clash: IClashManager = ClashManager(app).wrap()

        // Rule mode: the profile's groups only; a select group takes one of its members.
        assertEquals(listOf("Proxy", "auto"), clash.queryProxyGroupNames(false))
        assertTrue(clash.patchSelector("Proxy", "node-b"))
        assertEquals("node-b", clash.queryProxyGroup("Proxy", ProxySort.Default).now)
        assertFalse(clash.patchSelector("auto", "node-b"))
        assertFalse(clash.patchSelector("Proxy", "nowhere"))

        // Global mode through the Session override: GLOBAL comes first at once.
        val override = clash.queryOverride(Clash.OverrideSlot.Session)
        override.mode = TunnelState.Mode.Global
        clash.patchOverride(Clash.OverrideSlot.Session, override)
        assertEquals(TunnelState.Mode.Global, clash.queryTunnelState().mode)
        assertEquals("GLOBAL", clash.queryProxyGroupNames(false)[0])
        assertTrue(clash.patchSelector("GLOBAL", "node-a"))
        assertEquals("node-a", clash.queryProxyGroup("GLOBAL", ProxySort.Default).now)

        // The delay test reaches the open port and reports the closed one as unreachable.
        clash.healthCheck("Proxy")
        val delays = clash.queryProxyGroup("Proxy", ProxySort.Default).proxies.associate { it.name to it.delay }
        assertTrue(delays["node-a"]!! in 1 until 65535)
        assertEquals(65535, delays["node-b"])
        assertEquals("node-a", clash.queryProxyGroup("auto", ProxySort.Default).now)

        override.mode = TunnelState.Mode.Rule
        clash.patchOverride(Clash.OverrideSlot.Session, override)
        assertEquals(listOf("Proxy", "auto"), clash.queryProxyGroupNames(false))
    }

    @Test
    fun serviceStartsAndStopsWithBothBroadcasts() {
        Remote.launch(app)
        runBlocking { subscribe(ProfileManager(app).wrap(), "/sub", mutableListOf()) }

        // Without consent the consent intent comes back and nothing is started.
        assertNotNull(app.startClashService())
        assertNull(shadowOf(app).nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        assertNull(app.startClashService())
        val started = shadowOf(app).nextStartedService
        assertEquals(TunService::class.java.name, started.component?.className)

        val controller = Robolectric.buildService(TunService::class.java, started).create().startCommand(0, 1)
        idle()
        assertTrue(actions().contains(Intents.ACTION_CLASH_STARTED))
        assertTrue(Remote.broadcasts.clashRunning)
        assertTrue(Clash.tunnelRunning)

        app.stopClashService()
        idle()
        assertTrue(actions().contains(Intents.ACTION_CLASH_STOPPED))
        assertFalse(Remote.broadcasts.clashRunning)
        assertFalse(Clash.tunnelRunning)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun failedDownloadIsReportedAsFailedFetch() = runBlocking {
        val pm = ProfileManager(app).wrap()
        val statuses = mutableListOf<FetchStatus>()
        val uuid = subscribe(pm, "/missing", statuses)
        idle()

        assertEquals(FetchStatus.Action.Failed, statuses.last().action)
        assertTrue(statuses.last().args.single().contains("404"))
        val failed = received.single { it.action == Intents.ACTION_PROFILE_UPDATE_FAILED }
        assertEquals(uuid.toString(), failed.getStringExtra(Intents.EXTRA_UUID))
        assertFalse(pm.queryByUUID(uuid)!!.imported)
        assertFalse(actions().contains(Intents.ACTION_NODE_LIST))
    }

    @Test
    fun geoipFromAPackageWithoutMetaDataIsNone() {
        val info = PackageInfo().apply {
            packageName = "com.example.geoip"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.geoip" }
        }
        shadowOf(app.packageManager).installPackage(info)
        assertNull(app.readGeoipDatabaseFrom("com.example.geoip"))
    }
}
