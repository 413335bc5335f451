/*
 * Drives NewMainActivity and its connect fragment against a local backend and Robolectric's VPN
 * shadows. setUp clears the companion fields the screens share, makes a fresh SignedInBackend for
 * one account, sets an empty notice and gives the active network internet capability; tearDown
 * resets ShadowVpnService and stops the backend. payForTime buys time through RechargeViewModel,
 * marks the order paid and re-checks the login so that MMKV holds a future valid period. The tests
 * that use it call it before open(), then connect() to tap connect, grant VPN consent and run
 * TunService by hand, and disconnect() to confirm the stop. The other tests cover expiry, web
 * fallback, node picking, modes, subscription errors, server flags and dialogs.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.fragment.AccelerateViewModel
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.view.dialog.ActivityViewDialog
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.view.dialog.EndTimeViewDialog
import com.galdalio.clash.webview.BZYWebViewNormal
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.TunService
import com.pelvarel.vpn.service.store.ServiceStore
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket

/**
 * The main screen and its connect screen against the stand-in backend
 * and the VPN stand-ins, as Splash and Login open NewMainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The account number used both for the app's sign-in and for every lookup on backend.server.
     */
    private val name = "88001234"
    /**
     * Built fresh in each setUp and stopped in each tearDown, so no server state carries from one
     * test to the next.
     */
    private lateinit var backend: SignedInBackend

    @Before
    fun setUp() {
        // The screens' shared state lives in companions, which outlive one test.
        NewAccFragment.clashRunning = false
        NewMainActivity.subUrl = null
        NewMainActivity.subbed = false
        NewMainActivity.newUuid = null
        // mode() reads the Session override, so clearing it here keeps a previous test's mode from
        // carrying over.
        Clash.clearOverride(Clash.OverrideSlot.Session)
        backend = SignedInBackend(name)
        // aNoticeIsShownUntilRead sets its own notice; every other test keeps the one set here.
        backend.server.setNotice("", "")
        // Marks the active network as having NET_CAPABILITY_INTERNET, so any capability check the
        // app makes on it finds internet access.
        val cm = backend.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        // Clears the prepare result that connect() sets, so VPN consent does not carry into later
        // tests.
        ShadowVpnService.reset()
        backend.stop()
    }

    /** The test's own paid order: bought through the app's view model, paid on the stand-in. */
    private fun payForTime() {
        val mmkv = MMKV.defaultMMKV()
        val vm = RechargeViewModel()
        // The "" defaults keep decodeString non-null, so the !! never throws here even when a key
        // is missing.
        vm.getPhRechargeInfo(name, mmkv.decodeString("ph_token", "")!!, mmkv.decodeString("user_id", "")!!)
        // The as? casts give null until statusData holds a Success wrapping a RechargeInfoRsp, and
        // await keeps polling until then.
        val info = await { (vm.statusData.value as? HttpStatus.Success)?.rsp as? RechargeInfoRsp }
        // Buys the first grade the server offers.
        vm.pay("1", info.data!!.grade!![0], "pointCard")
        // The account has no earlier orders, so the first order listed is the one pay() just
        // created.
        val order = await { backend.server.orders(name).firstOrNull() }
        backend.server.markOrderPaid(order.outTradeNo)
        // Re-reads the login after payment so the server's new expiry is written to
        // vpn_valid_period, which the next line checks.
        backend.checkLogin()
        assertTrue(MMKV.defaultMMKV().decodeLong("vpn_valid_period") > System.currentTimeMillis())
    }

    /**
     * setup() runs create, start and resume; the bare explicit Intent carries no extras.
     */
    private fun open(): ActivityController<NewMainActivity> =
        Robolectric.buildActivity(NewMainActivity::class.java,
            Intent(backend.app, NewMainActivity::class.java)).setup()

    private fun nodes(): String = ServiceStore(backend.app).nodes

    /**
     * Relies on clashBinder being set by an opened main screen; the !! throws if no screen has
     * bound it.
     */
    private fun group(name: String) =
        runBlocking { NewMainActivity.clashBinder!!.queryProxyGroup(name, ProxySort.Default) }

    private fun mode() =
        runBlocking { NewMainActivity.clashBinder!!.queryOverride(Clash.OverrideSlot.Session).mode }

    /** Taps connect, agrees to the VPN consent and runs the VPN service it starts. */
    private fun connect(act: NewMainActivity) {
        // Waits until a subscription has published nodes, so the connect tap has nodes to use.
        await { nodes().takeIf { it.isNotEmpty() } }
        act.findViewById<View>(R.id.clickOnLink).performClick()
        // The VPN consent screen is started for a result, so it is peeked and answered here rather
        // than shown.
        val consent = await { shadowOf(act).peekNextStartedActivityForResult() }
        // A null prepare result means VpnService.prepare reports that consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(act).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Robolectric records the started service without running it, so TunService is built from
        // the captured intent and given onStartCommand with flags 0 and start id 1.
        val started = await { shadowOf(backend.app).nextStartedService }
        assertEquals(TunService::class.java.name, started.component?.className)
        Robolectric.buildService(TunService::class.java, started).create().startCommand(0, 1)
        awaitTrue { NewAccFragment.clashRunning }
    }

    /** Taps connect while running and confirms the stop. */
    private fun disconnect(act: NewMainActivity) {
        act.findViewById<View>(R.id.clickOnLink).performClick()
        // The newest showing dialog that has a tv_sure button is the stop confirmation.
        val sure = await { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.tv_sure) != null } }
        sure.findViewById<View>(R.id.tv_sure).performClick()
        awaitTrue { !NewAccFragment.clashRunning }
    }

    @Test
    fun mainScreenFetchesTheSubscriptionAndPublishesNodes() {
        payForTime()
        open()

        // The subscription URL the app should build: the server base, "/sub/" and the account's
        // subToken.
        val expected = backend.server.url() + "/sub/" + backend.server.user(name).subToken
        awaitTrue { NewMainActivity.subUrl == expected }
        awaitTrue { nodes().contains("JP-01") }
        val active = runBlocking { NewMainActivity.profileBinder!!.queryActive() }!!
        assertEquals(Conf.getClashConfName(backend.app), active.name)
        assertEquals(expected, active.source)
        // setSubscription notes the profile once its commit returns, just after the nodes are published.
        awaitTrue { NewMainActivity.newUuid == active.uuid.toString() }
        assertTrue(NewMainActivity.subbed)
    }

    @Test
    fun connectWhenExpiredShowsTheExpiredDialogAndOpensTheBackupRechargePage() {
        // No payForTime here, so the account has no paid time when connect is tapped.
        val act = open().get()
        act.findViewById<View>(R.id.clickOnLink).performClick()
        val dialog = await { ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull { it.isShowing } }
        // The dialog's button sends the user to the web recharge page instead of connecting.
        dialog.findViewById<TextView>(R.id.tv_pay_finish).performClick()

        val opened = shadowOf(act).nextStartedActivity
        assertEquals(BZYWebViewNormal::class.java.name, opened.component?.className)
        val mmkv = MMKV.defaultMMKV()
        // The expected URL is the current API base without its trailing slash, a fixed path, then
        // the account, user_id, ph_token and d=2 as query parameters a to d.
        val url = NetService.getCurrentUrl().trimEnd('/') + "/78zccgy0nsgknh9n4/recharge?a=" + name +
            "&b=" + mmkv.decodeString("user_id") + "&c=" + mmkv.decodeString("ph_token") + "&d=2"
        assertEquals(url, opened.getStringExtra("url"))
        val web = Robolectric.buildActivity(BZYWebViewNormal::class.java, opened).setup().get()
        // Building the web activity from the captured intent shows that it loads exactly the URL
        // it was given.
        assertEquals(url, shadowOf(web.webView).lastLoadedUrl)
        assertFalse(dialog.isShowing)
        // No service was started, so the expired account never reached TunService.
        assertNull(shadowOf(backend.app).nextStartedService)
    }

    /** A failed request as the WebView reports it: the page itself, or one of its images. */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        // A loopback address that the request object only reports; nothing connects to it.
        override fun getUrl() = Uri.parse("http://127.0.0.1:9/logo.png")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * A DNS failure, as the WebView reports a host it cannot resolve.
     */
    private val lookupFailed = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun rechargePageBlocksMixedContentAndMovesToTheBackupHostOnlyWhenThePageFails() {
        val backup = "http://127.0.0.1:9"
        // A one-element set under router_host makes this the only backup host the page can choose.
        MMKV.defaultMMKV().encode("router_host", setOf(backup))
        val url = BZYWebViewNormal.rechargeUrl(NetService.getCurrentUrl().trimEnd('/'))
        val web = Robolectric.buildActivity(BZYWebViewNormal::class.java,
            Intent(backend.app, BZYWebViewNormal::class.java).putExtra("url", url)).setup().get()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.webView.settings.mixedContentMode)

        // A failed image must not move the page: the last loaded URL stays the original.
        web.wb.onReceivedError(web.webView, request(false), lookupFailed)
        assertEquals(url, shadowOf(web.webView).lastLoadedUrl)
        // A failed main frame reloads the same recharge path on the backup host.
        web.wb.onReceivedError(web.webView, request(true), lookupFailed)
        assertEquals(BZYWebViewNormal.rechargeUrl(backup), shadowOf(web.webView).lastLoadedUrl)
    }

    @Test
    fun connectWithPaidTimeStartsTheVpnReportsItAndDisconnectStopsIt() {
        payForTime()
        val act = open().get()
        // Buying time first lets connect start the VPN instead of showing the expired dialog.
        connect(act)

        assertEquals(act.getString(R.string.CloseConnection), act.findViewById<TextView>(R.id.ClickTheLink).text)
        val fragment = act.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NewAccFragment
        // connectId changes from -1 once the connection is reported, and the server then counts
        // one open connection for the account.
        awaitTrue { fragment.connectId != -1 }
        assertEquals(1, backend.server.openConnections(name))
        // While connected: the heartbeat and the upload timer's report (their timers fire after minutes).
        MainAtyVM().sendHeartbeat()
        // Starting twice and then stopping runs the timer calls without waiting for them; only the
        // single sendHeartbeat above should reach the server, which heartbeats == 1 checks.
        MainAtyVM().run { startHeartBeat(); startHeartBeat(); stopHeartBeat() }
        MainAtyVM().appUpStatus(fragment.connectId)
        awaitTrue { backend.server.user(name).heartbeats == 1 && backend.server.requests().any { it.contains("appUpStatus") } }

        disconnect(act)
        assertEquals(act.getString(R.string.OpenConnection), act.findViewById<TextView>(R.id.ClickTheLink).text)
        // Disconnecting must also close the connection on the server.
        awaitTrue { backend.server.openConnections(name) == 0 }
    }

    @Test
    fun choosingANodeReturnsItToTheConnectScreen() {
        payForTime()
        val act = open().get()
        // Waits for the subscription so the picker has nodes to list.
        await { NewMainActivity.subUrl }
        act.findViewById<View>(R.id.clNode).performClick()
        val pick = await { shadowOf(act).nextStartedActivityForResult }
        assertEquals(NodeGroupActivity::class.java.name, pick.intent.component?.className)

        val picker = Robolectric.buildActivity(NodeGroupActivity::class.java, pick.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rv_node_list)
        // Rows are found by name among the laid-out children, since the test does not fix their
        // order.
        val row = await {
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.node_list_item_tv_node_name).text == "JP-01" }
        }
        row.performClick()
        assertTrue(picker.isFinishing)
        // The exact result code the main screen receives below.
        assertEquals(3, shadowOf(picker).resultCode)
        assertEquals("JP-01", MMKV.defaultMMKV().decodeString("node_select_name_key"))

        // Hands the picker's result back to the main screen, as the system would after the picker
        // finishes.
        shadowOf(act).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("JP-01", act.findViewById<TextView>(R.id.tvNodeName).text)
    }

    @Test
    fun ruleAndGlobalModeSwitchTheSelector() {
        payForTime()
        // Stored before open() so the start applies this node together with the stored mode.
        MMKV.defaultMMKV().encode("node_select_name_key", "JP-01")
        val act = open().get()
        connect(act)
        // On start the stored (rule) mode is applied with the chosen node.
        awaitTrue { group("Proxy").now == "JP-01" }
        assertEquals(TunnelState.Mode.Rule, mode())

        // Global mode must move the same node into the GLOBAL group and save global_model as true.
        act.findViewById<View>(R.id.clGlobalMode).performClick()
        awaitTrue { group("GLOBAL").now == "JP-01" }
        assertEquals(TunnelState.Mode.Global, mode())
        assertTrue(MMKV.defaultMMKV().decodeBool("global_model", false))
        awaitTrue { ShadowToast.getTextOfLatestToast() == act.getString(R.string.modelchangSuccess) }

        // The stored node is changed before switching back, which shows that rule mode reads
        // node_select_name_key at the moment of the tap.
        MMKV.defaultMMKV().encode("node_select_name_key", "US-01")
        act.findViewById<View>(R.id.clIntelligentMode).performClick()
        awaitTrue { mode() == TunnelState.Mode.Rule }
        awaitTrue { group("Proxy").now == "US-01" }
        // The default of true means the assertion passes only if false was actually written.
        assertFalse(MMKV.defaultMMKV().decodeBool("global_model", true))

        // Stops the VPN so the service does not outlive the test.
        disconnect(act)
    }

    /** What a subscription fetch told its listener. */
    private fun told(fetch: (AsyncCallBackListener) -> Unit): String {
        // Stays "nothing" if no callback runs before fetch returns, because the value is read
        // right after the call.
        var told = "nothing"
        fetch(object : AsyncCallBackListener {
            override fun suc(data: Any?) { told = "suc" }
            override fun err(msg: String, e: Exception?) { told = "err" }
            override fun faild(response: Response) { told = "faild" }
        })
        return told
    }

    @Test
    fun subscriptionFetchesReportAnErrorReplyAndAnUnreachableServer() {
        // A path on the running server with no matching token, so the server sends an error reply
        // and faild is called.
        val missing = backend.server.url() + "/sub/none"
        // ServerSocket(0) takes a free port and use closes it, so nothing listens there and the
        // connection fails, which is reported through err.
        val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/sub"
        assertEquals("faild", told { MainAtyVM().getNodeOther(missing, it) })
        assertEquals("err", told { MainAtyVM().getNodeOther(closed, it) })
        // AccelerateViewModel's fetch is a suspend call, so runBlocking makes it finish before
        // told reads the result.
        assertEquals("faild", told { runBlocking { AccelerateViewModel().getNodeOther(missing, it) } })
        assertEquals("err", told { runBlocking { AccelerateViewModel().getNodeOther(closed, it) } })
    }

    @Test
    fun serverFlagsShowThePanelsAndAllowScreenshots() {
        // With both flags false the screen must set FLAG_SECURE, hide the mode panel and save
        // screenshotFlag as false.
        backend.server.setNodeFlags(false, false)
        val first = open().get()
        // Waits until the flags request has been sent before checking what it changed.
        awaitTrue { backend.server.requests().any { it.contains("selectNodeInfo") } }
        awaitTrue { first.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertEquals(View.GONE, first.findViewById<View>(R.id.flChooseMode).visibility)
        // The default of true means false must have been written.
        assertFalse(MMKV.defaultMMKV().decodeBool("screenshotFlag", true))

        backend.server.setNodeFlags(true, true)
        // A second screen fetches the changed flags again, so both panel and screenshot state
        // follow the server.
        val second = open().get()
        awaitTrue { second.findViewById<View>(R.id.flChooseMode).visibility == View.VISIBLE }
        assertEquals(0, second.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertTrue(MMKV.defaultMMKV().decodeBool("screenshotFlag", false))
    }

    @Test
    fun aNoticeIsShownUntilRead() {
        backend.server.setNotice("今晚 23:00 线路维护", "")
        open()
        val notice = await { ShadowDialog.getShownDialogs().filterIsInstance<DialogNotice>().firstOrNull { it.isShowing } }
        assertEquals("今晚 23:00 线路维护", notice.findViewById<TextView>(R.id.tv_notice_content).text.toString())
        notice.findViewById<View>(R.id.tv_sure).performClick()
        assertFalse(notice.isShowing)
        // The content that was read is saved under have_read.
        assertEquals("今晚 23:00 线路维护", MMKV.defaultMMKV().decodeString("have_read"))

        // Counted before the second open, so the next wait sees that screen's own request.
        val before = backend.server.requests().count { it.contains("getActivity") }
        open()
        // getActivity is the last request the main screen sends; its promotion dialog follows the notice's answer.
        awaitTrue { backend.server.requests().count { it.contains("getActivity") } > before }
        // Both ActivityViewDialog instances must be showing, one from each opened screen.
        awaitTrue { ShadowDialog.getShownDialogs().filterIsInstance<ActivityViewDialog>().count { it.isShowing } == 2 }
        // The only notice dialog is the one from the first screen; a read notice is not shown
        // again.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<DialogNotice>().none { it !== notice })
    }

    @Test
    fun expiryReminderLeadsToTheVipPage() {
        // 2 * 24 * 3600 * 1000 = 172 800 000 ms, minus 60 000 gives an expiry 172 740 000 ms
        // ahead, just under two days; checkLogin copies it to the app.
        backend.server.user(name).expiry = System.currentTimeMillis() + 2 * 24 * 3600 * 1000L - 60_000
        backend.checkLogin()
        val act = open().get()
        val dialog = await { ShadowDialog.getShownDialogs().filterIsInstance<EndTimeViewDialog>().firstOrNull { it.isShowing } }
        dialog.findViewById<View>(R.id.abRecharge).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(MemberRechargeActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        // With time left, the VIP label must not show the expired text.
        assertNotEquals(act.getString(R.string.AccountExpired), act.findViewById<TextView>(R.id.tvVIP).text)
    }
}
