/*
 * Checks that the order history lists all of an account's paid orders across two pages. Seven
 * orders are created through HttpApi.phPay with the user_id and ph_token that sign-in leaves in
 * MMKV, and each is marked paid on backend.server. The screen is then reached the way a user
 * reaches it: MemberRechargeActivity is opened with the main screen's VIP intent, its record link
 * is tapped, and the captured intent builds ExpensesRecordActivity. The test checks that the first
 * page holds five rows, that a row's date text has the right form, and that scrolling loads the
 * last two rows.
 */
package com.galdalio.clash.act

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.view.adapter.ExpensesRecordAdapter
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The order history, opened from the VIP screen, paged by five with load-more. */
@RunWith(RobolectricTestRunner::class)
class ExpensesRecordActivityTest {

    @Test
    fun ordersListedAcrossTwoPages() {
        // The same number is sent below as phoneNumber, so every order belongs to the signed-in
        // account.
        val backend = SignedInBackend("88005678")
        try {
            val mmkv = MMKV.defaultMMKV()
            val api = NetService.instances.createHttps(HttpApi::class.java)
            // Seven orders are two more than one page of five, so exactly one load-more is needed
            // to show them all.
            val paid = (1..7).map {
                // runBlocking finishes each order before the next one starts, so outTradeNo values
                // are collected in creation order; the !! calls fail the test if sign-in left no
                // user_id or ph_token.
                val trade = runBlocking {
                    api.phPay(hashMapOf("phoneNumber" to "88005678", "userId" to mmkv.decodeString("user_id")!!,
                        "phToken" to mmkv.decodeString("ph_token")!!, "totalFee" to "15.00", "rechargeDays" to "30",
                        "payType" to "1", "pointCard" to "0", "terminalType" to "2")).data!!
                }
                backend.server.markOrderPaid(trade.outTradeNo)
                trade.outTradeNo
            }

            val recharge = Robolectric.buildActivity(MemberRechargeActivity::class.java,
                backend.fromMainScreen(R.id.clVIP)).setup().get()
            recharge.findViewById<View>(R.id.tvRechargeRecord).performClick()
            // The intent the click started, so ExpensesRecordActivity gets whatever extras the
            // recharge screen put in.
            val next = shadowOf(recharge).nextStartedActivity
            val act = Robolectric.buildActivity(ExpensesRecordActivity::class.java, next).setup().get()
            val list = act.findViewById<RecyclerView>(R.id.rv_expenses_record)
            val adapter = list.adapter as ExpensesRecordAdapter
            // Exactly five rows confirms the page size before the second page is requested.
            awaitTrue { adapter.data.size == 5 }
            // each row shows its order date under the order date label
            val row = await { list.findViewHolderForAdapterPosition(0) }.itemView
            assertEquals(act.getString(R.string.OrderDate) + adapter.data[0].rechargeDate,
                row.findViewById<TextView>(R.id.tv_order_time).text.toString())

            // Scrolling to the last loaded row (position 4) is what triggers the load-more.
            list.scrollToPosition(adapter.itemCount - 1)
            awaitTrue { adapter.data.size == 7 }
            // The full list is newest first, so it matches the creation order reversed.
            assertEquals(paid.reversed(), adapter.data.map { it.orderNumber })
        } finally {
            // In finally so the server stops even when an assertion fails.
            backend.stop()
        }
    }
}
