/*
 * Opens screens from other app versions the way their old callers did and checks what each one
 * shows or sends. The share, point-card and support tests each make their own SignedInBackend and
 * stop it in finally; the picture-saving and web-pay tests use none. The share test checks the
 * invite link inside the chooser's SEND intent. The point-card test checks a refused card, then a
 * card added on the server raising the balance. The web and support tests check the URL each
 * screen loads or opens, the clipboard, and the host saved under kefu_host, including the fallback
 * to the previous host after an error.
 */
package com.galdalio.clash.act

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
import com.galdalio.clash.webview.BZYWebViewKeFu
import com.galdalio.clash.webview.BZYWebViewOther
import com.galdalio.clash.webview.TzKefuCallback
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The screens of other versions that joined the build, each opened the way its old
 * caller opened it, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class OtherVersionScreensTest {

    /** The invite link from the backend goes into the share sheet. */
    @Test
    fun shareSendsTheInviteLink() {
        val backend = SignedInBackend("88001111")
        try {
            val act = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
            // shareUrl fills in only after the backend answers, so the test waits for it.
            awaitTrue { !act.shareUrl.isNullOrEmpty() }
            val user = backend.server.user("88001111")
            // The invite link is the server base with the user's userCommand as parameter c.
            assertEquals(backend.server.url() + "/register?c=" + user.userCommand, act.shareUrl)

            act.findViewById<View>(R.id.clShare).performClick()
            val chooser = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // getParcelableExtra(String) is deprecated on newer Android versions but still returns
            // the wrapped intent.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The shared text is the ShareTxt string followed directly by the link.
            assertEquals(act.getString(R.string.ShareTxt) + act.shareUrl, send.getStringExtra(Intent.EXTRA_TEXT))
        } finally {
            backend.stop()
        }
    }

    /** The point-card balance, a malformed card refused on the spot, a real card redeemed. */
    @Test
    fun pointCardRedeemedIntoTheBalance() {
        val backend = SignedInBackend("88002222")
        try {
            val act = Robolectric.buildActivity(MyPointCardActivity::class.java).setup().get()
            val balance = act.findViewById<TextView>(R.id.tv_point_card_balance)
            // The balance label first reflects the server's starting balance of zero.
            awaitTrue { balance.text.toString() == "剩余点数：0" }

            val card = act.findViewById<EditText>(R.id.et_point_card_id)
            card.setText("SHORT123")
            act.findViewById<View>(R.id.tv_point_card_recharge).performClick()
            // Read right after the click with no wait, so this eight-character card is refused on
            // the main thread before any request is made.
            assertEquals("您输入点卡卡号有误，请查证后输入！", ShadowToast.getTextOfLatestToast())

            // The card must exist on the server before it is redeemed.
            backend.server.addPointCard("ABCD1234EFGH5678", 120)
            card.setText("ABCD1234EFGH5678")
            act.findViewById<View>(R.id.tv_point_card_recharge).performClick()
            awaitTrue { balance.text.toString() == "剩余点数：120" }
            // A successful redemption clears the input field.
            assertEquals("", card.text.toString())
            // The server's own balance holds the 120 points, not only the label.
            assertEquals(120L, backend.server.user("88002222").pointBalance)
        } finally {
            backend.stop()
        }
    }

    /** The address picture page opens and its picture is saved to the gallery. */
    @Test
    fun lossPreventionSavesThePicture() {
        val act = Robolectric.buildActivity(LossPreventionActivity::class.java).setup().get()
        act.findViewById<View>(R.id.tv_save).performClick()
        // Saving shows the success toast once it finishes, which await waits for.
        assertEquals(act.getString(R.string.StorageSuccessful), await { ShadowToast.getTextOfLatestToast() })
    }

    /** The older web pay page copies the mail account to the clipboard and opens the pay URL. */
    @Test
    fun webPayPageCopiesTheAccountAndLoadsTheUrl() {
        // The account the page builds its mail address from.
        MMKV.defaultMMKV().encode("remember_username", "88003333")
        // An explicit class name under the app's package, the way an outside caller would open the
        // page.
        val intent = Intent(Intent.ACTION_VIEW).putExtra("payUrl", "http://127.0.0.1:9/pay?order=1")
            .setClassName("com.jsq.mashanglian", BZYWebViewOther::class.java.name)
        val act = Robolectric.buildActivity(BZYWebViewOther::class.java, intent).setup().get()
        // The !! fails the test if the page put nothing on the clipboard.
        val clip = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("88003333@mail.example", clip.getItemAt(0).text.toString())
        // The page loads exactly the payUrl extra.
        assertEquals("http://127.0.0.1:9/pay?order=1", shadowOf(act.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /** The support page fetches the support host and opens it in the browser with the account. */
    @Test
    fun supportHostOpenedInTheBrowser() {
        val backend = SignedInBackend("88004444")
        try {
            // With no cached host, the page must fetch the support host from the backend.
            MMKV.defaultMMKV().removeValueForKey("kefu_host")
            val act = Robolectric.buildActivity(BZYWebViewKeFu::class.java).setup().get()
            val browser = await { shadowOf(act).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, browser.action)
            // The browser gets the fetched host with the account appended as app_account.
            assertEquals(backend.server.url() + "/kefu?c=getKefuHost&app_account=88004444", browser.dataString)
            // The fetched host is cached under kefu_host and kept in kefuUrl.
            assertEquals(act.kefuUrl, MMKV.defaultMMKV().decodeString("kefu_host"))
            awaitTrue { act.isFinishing }
            // Only one browser intent is started before the page finishes.
            assertNull(shadowOf(act).nextStartedActivity)
        } finally {
            backend.stop()
        }
    }

    /** A brand's support-host answer is kept and opened in the browser with the account. */
    @Test
    fun brandSupportHostKeptAndOpened() {
        // get() without setup() creates the activity without running its lifecycle, so only the
        // callback acts on it.
        val act = Robolectric.buildActivity(BZYWebViewKeFu::class.java).get()
        val callback = TzKefuCallback().apply {
            activity = act
            previousHost = "https://old.example/chat?s=1"
            account = "88005555"
        }
        // suc is a suspend call, so runBlocking finishes it before the checks.
        runBlocking { callback.suc("https://new.example/chat?s=2") }
        assertEquals("https://new.example/chat?s=2", MMKV.defaultMMKV().decodeString("kefu_host"))
        assertEquals("https://new.example/chat?s=2", act.kefuUrl)
        // The host already has a query, so the account is appended with "&".
        assertEquals("https://new.example/chat?s=2&app_account=88005555", shadowOf(act).nextStartedActivity.dataString)
        assertTrue(act.isFinishing)

        // An error opens the previous host with the same account appended.
        callback.err()
        assertEquals("https://old.example/chat?s=1&app_account=88005555", shadowOf(act).nextStartedActivity.dataString)
    }
}
