/*
 * Covers buying VIP time on MemberRechargeActivity against a local backend, with Alipay's result
 * controlled through PayTask.setResultStatus. buyWithAlipay opens the screen with the main
 * screen's VIP intent, waits for a selected grade, taps pay and picks the Alipay row in the
 * channel dialog. The unpaid test leaves the order unpaid and checks that no time reaches the
 * server or MMKV. The paid test waits for the app's orderPayment request, marks the order paid and
 * checks that the server's expiry is copied into vpn_valid_period. Two more checks bind a recycled
 * channel row twice and expire the session before the screen opens.
 */
package com.galdalio.clash.act

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.alipay.sdk.app.PayTask
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
import com.galdalio.clash.entity.RechargeModelEntity
import com.galdalio.clash.fragment.recharge.adapter.RechargeModelAdapter
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Buying VIP time as the main screen opens MemberRechargeActivity (paid through Alipay), and the logout on reply code 1088. */
@RunWith(RobolectricTestRunner::class)
class MemberRechargeActivityTest {
    private lateinit var backend: SignedInBackend

    @Before
    fun setUp() {
        // A fresh signed-in account for every test.
        backend = SignedInBackend("88001234")
    }

    @After
    fun tearDown() {
        // Puts back CANCELLED so a status set by paidPurchaseAddsTime does not carry into the next
        // test.
        PayTask.setResultStatus(PayTask.CANCELLED)
        backend.stop()
    }

    /** Picks the first product, creates the order and taps Alipay in the channel dialog. */
    private fun buyWithAlipay() {
        val intent = backend.fromMainScreen(R.id.clVIP)
        val act = Robolectric.buildActivity(MemberRechargeActivity::class.java, intent).setup().get()
        // Waits until the products have loaded and one is selected; tapping pay before that would
        // have no grade to buy.
        await { act.selectedGrade }
        act.findViewById<View>(R.id.tvPay).performClick()
        // The newest showing MaterialDialog is the payment channel dialog.
        val dialog = await { ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull { it.isShowing } }
        val channels = dialog.findViewById<RecyclerView>(R.id.rvPay)
        // Rows are found by their label among the laid-out children, because the channel order
        // comes from the server.
        val alipay = await {
            (0 until channels.childCount).map { channels.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.KJPay).text == "支付宝" }
        }
        alipay.findViewById<View>(R.id.ivQuickPayment).performClick()
    }

    @Test
    fun unpaidPurchaseAddsNoTime() {
        buyWithAlipay()
        val payError = backend.app.getString(R.string.PayError)
        awaitTrue {
            // The pay error toast uses its own layout, so its text is read from the toast's
            // toast_text view.
            shadowOf(backend.app).shownToasts.any {
                it.view?.findViewById<TextView>(R.id.toast_text)?.text?.startsWith(payError) == true
            }
        }

        // One order was created, but it stays unpaid and no time was added on either side.
        assertEquals(1, backend.server.orders("88001234").size)
        assertFalse(backend.server.orders("88001234")[0].paid)
        assertEquals(0L, backend.server.user("88001234").expiry)
        assertEquals(0L, MMKV.defaultMMKV().decodeLong("vpn_valid_period"))
        assertFalse(backend.server.requests().contains("POST /api/webPayStatus"))
    }

    @Test
    fun paidPurchaseAddsTime() {
        // The test's own call: Alipay answers paid, and its notice marks the order paid.
        PayTask.setResultStatus("9000")
        buyWithAlipay()
        // Polls up to 10 000 ms in 10 ms steps for the app's POST /api/orderPayment; if it never
        // arrives the loop simply ends and the waits below fail.
        val end = System.currentTimeMillis() + 10_000
        while (!backend.server.requests().contains("POST /api/orderPayment") && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        // Paid on the server only after the app has reported the payment.
        backend.server.markOrderPaid(backend.server.orders("88001234")[0].outTradeNo)

        awaitTrue { MMKV.defaultMMKV().decodeLong("vpn_valid_period") > System.currentTimeMillis() }
        val expiry = backend.server.user("88001234").expiry
        // 29L keeps the product in Long: 29 * 24 * 3600 * 1000 = 2 505 600 000, which is larger
        // than Int.MAX_VALUE.
        assertTrue(expiry > System.currentTimeMillis() + 29L * 24 * 3600 * 1000)
        assertEquals(expiry, MMKV.defaultMMKV().decodeLong("vpn_valid_period"))
        // The default of true means false must have been written.
        assertFalse(MMKV.defaultMMKV().decodeBool("expired", true))
    }

    @Test
    fun recycledChannelRowShowsOnlyItsOwnPayTypes() {
        val adapter = RechargeModelAdapter()
        // Channel 1 has two entries and channel 2 has one, so binding both positions on one holder
        // shows whether icons from the first row are left behind.
        adapter.setPayChannels(mapOf(
            1 to listOf(RechargeModelEntity(1, "支付宝", "", 1, 1, 1), RechargeModelEntity(1, "支付宝", "", 2, 1, 2)),
            2 to listOf(RechargeModelEntity(2, "网页支付", "", 2, 1, 3))), backend.app)
        val holder = adapter.onCreateViewHolder(FrameLayout(backend.app), 0)
        // The same holder is bound to position 0 and then position 1, as a RecyclerView does when
        // it reuses a row.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.aliIcon.visibility)
        assertEquals(View.VISIBLE, holder.wcIcon.visibility)
    }

    @Test
    fun expiredSessionLogsOut() {
        val intent = backend.fromMainScreen(R.id.clVIP)
        // Expired after the intent is built but before the screen starts, so the screen's first
        // request meets the expired session.
        backend.server.expireSessions("88001234")
        val act = Robolectric.buildActivity(MemberRechargeActivity::class.java, intent).setup().get()

        val login = await { shadowOf(act).nextStartedActivity }
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Logging out removes the stored ph_token.
        assertNull(MMKV.defaultMMKV().decodeString("ph_token"))
        assertTrue(act.isFinishing)
    }
}
