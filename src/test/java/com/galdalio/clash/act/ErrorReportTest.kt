/*
 * Checks that a failed request is reported to the server only while logSwitch is on. The
 * order-list path answers 500, and ExpensesRecordActivity is opened twice, first with the switch
 * off and then with it on. While the switch is off, the failure shows the AAEr toast and no report
 * arrives. After setLogSwitch and checkLogin, exactly one report arrives carrying the account
 * number and the HTTP 500 status.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A failed request reports its exception to the backend only while the server's logSwitch is on. */
@RunWith(RobolectricTestRunner::class)
class ErrorReportTest {

    @Test
    fun errorReportSentOnlyWhileLogSwitchOn() {
        val backend = SignedInBackend("88004680")
        try {
            backend.server.failPath("/api/phOrderList", 500)
            Robolectric.buildActivity(ExpensesRecordActivity::class.java,
                Intent(backend.app, ExpensesRecordActivity::class.java)).setup()
            awaitTrue { ShadowToast.shownToastCount() == 1 }
            // Twenty rounds of 50 ms looper time and 20 ms real sleep give a late report time to
            // arrive before the test asserts that none came.
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
            assertEquals(backend.app.getString(R.string.AAEr), ShadowToast.getTextOfLatestToast())
            assertTrue(backend.server.errorLogs().isEmpty())

            backend.server.setLogSwitch("88004680", true)
            // The switch is turned on at the server and the login is checked again before the
            // second screen opens, so the app can pick up the new setting.
            backend.checkLogin()
            val screen = Robolectric.buildActivity(ExpensesRecordActivity::class.java,
                Intent(backend.app, ExpensesRecordActivity::class.java)).create()
            val seen = mutableListOf<HttpStatus>()
            // The observer is attached between create and start so that it sees every status from
            // the screen's first request on.
            ViewModelProvider(screen.get())[ExpensesRecordVM::class.java].statusData.observeForever { seen.add(it) }
            screen.start().resume().visible()
            awaitTrue { backend.server.errorLogs().size == 1 }
            // The report reaches the screen's observer with nothing but the screen's own failure.
            assertTrue(seen.last() is HttpStatus.Failure)
            assertTrue(seen.all { it.reqType == HttpReqType.EXPENSES_RECORD })
            val report = backend.server.errorLogs()[0]
            assertTrue(report.contains("\"phoneNumber\":\"88004680\""))
            assertTrue(report.contains("HTTP 500"))
        } finally {
            backend.stop()
        }
    }
}
