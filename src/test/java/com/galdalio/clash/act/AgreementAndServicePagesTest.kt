/*
 * Checks which address each WebView screen loads. AgreementAndPrivacyActivity picks its page from
 * the agreement extra. CustomerServiceWebView asks the StartRig server for its chat host and
 * stores it in MMKV.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.webkit.WebView
import com.galdalio.clash.R
import com.galdalio.clash.webview.CustomerServiceWebView
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The agreement pages and the customer-service chat page. */
@RunWith(RobolectricTestRunner::class)
class AgreementAndServicePagesTest {
    private lateinit var rig: StartRig

    @Before
    fun setUp() {
        rig = StartRig()
    }

    @After
    fun tearDown() = rig.stop()

    private fun agreementPage(which: String): String? {
        val intent = Intent(rig.app, AgreementAndPrivacyActivity::class.java).putExtra("agreement", which)
        val activity = Robolectric.buildActivity(AgreementAndPrivacyActivity::class.java, intent).setup().get()
        // Reads the URL from Robolectric's WebView shadow, which records loads without fetching
        // anything; null if nothing was loaded.
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun agreementPagesLoadTheirAddress() {
        assertEquals("https://www.vpnapp.example/privacy.html", agreementPage("privacy_agreement"))
        assertEquals("https://www.vpnapp.example/agreement.html", agreementPage("user_agreement"))
    }

    @Test
    fun customerServiceLoadsTheLookedUpAddress() {
        // The username is remembered first because the chat address carries it, URL-encoded, as
        // the app_account parameter.
        MMKV.defaultMMKV().encode("remember_username", "ann@example.org")
        val activity = Robolectric.buildActivity(CustomerServiceWebView::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.csWebView))
        rig.until("the chat page") { web.lastLoadedUrl != null }

        val url = web.lastLoadedUrl!!
        // Only the start and the end of the URL are fixed; anything between them is left
        // unchecked.
        assertTrue(url, url.startsWith(rig.server.url() + "/kefu?c=getLocalKefuHost&app_account=ann%40example.org"))
        assertTrue(url, url.endsWith("&app_v=1.0.6.0.release.5055"))
        assertEquals(rig.server.url() + "/kefu?c=getLocalKefuHost", MMKV.defaultMMKV().decodeString("kefu_host"))
    }
}
