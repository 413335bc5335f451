/*
 * Tests the phone-binding screen for a device account served by a SignedInBackend, created before
 * each test and stopped after it. openScreen reaches the screen the way a user would:
 * fromMainScreen is given the temporary-account view, its block clicks ll_band_phone in the last
 * shown dialog that has one, and the resulting intent builds the activity. The tests cover a
 * successful bind, a rotation after a code is sent, and a malformed number refused before any
 * request.
 */
package com.galdalio.clash.act

import android.view.View
import android.widget.EditText
import baidu.action.KeyValueStore
import com.baidu.mobads.action.BaiduAction
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Binding the device account to a phone number, as the main screen's bind dialog opens it. */
@RunWith(RobolectricTestRunner::class)
class BandPhoneActivityTest {
    private lateinit var backend: SignedInBackend

    @Before
    fun setUp() {
        backend = SignedInBackend("88003579")
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    private fun openScreen(): ActivityController<BandPhoneActivity> {
        val intent = backend.fromMainScreen(R.id.tvTemporaryAccount) {
            ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<View>(R.id.ll_band_phone) }.last().performClick()
        }
        return Robolectric.buildActivity(BandPhoneActivity::class.java, intent).setup()
    }

    private fun open(): BandPhoneActivity = openScreen().get()

    @Test
    fun phoneBound() {
        // Initialised so that the bind's register action is recorded in KeyValueStore, which the
        // last assertion reads.
        BaiduAction.init(backend.app, 0L, "")
        val act = open()
        act.findViewById<EditText>(R.id.et_phone_number).setText("13800138000")
        act.findViewById<View>(R.id.tv_sms_code).performClick()
        // Polls until the server holds a code for the number, then types it.
        val code = await { backend.server.lastCode("13800138000") }
        act.findViewById<EditText>(R.id.et_sms_code).setText(code)
        act.findViewById<View>(R.id.btn_band).performClick()

        // After binding, the screen must hand over to login with the number in bind_account. The
        // token is cleared, the number is remembered, and the server holds the phone-number
        // account in place of the device account.
        val login = await { shadowOf(act).nextStartedActivity }
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("13800138000", login.getStringExtra("bind_account"))
        assertEquals("13800138000", MMKV.defaultMMKV().decodeString("remember_username"))
        assertNull(MMKV.defaultMMKV().decodeString("ph_token"))
        assertEquals("13800138000", backend.server.user("13800138000").mobilePhone)
        assertNull(backend.server.user("88003579"))
        assertTrue(KeyValueStore.getString(backend.app, BaiduAction.KEY_ACTIONS).contains("REGISTER"))
    }

    @Test
    fun sentCodeSurvivesRotation() {
        val screen = openScreen()
        screen.get().findViewById<EditText>(R.id.et_phone_number).setText("13800138000")
        screen.get().findViewById<View>(R.id.tv_sms_code).performClick()
        // Rotation is simulated with recreate only after the code-sent toast appears, and the
        // screen must come through it without finishing.
        awaitTrue { ShadowToast.showedToast(backend.app.getString(R.string.VerificationCodeSent)) }
        screen.recreate()
        assertFalse(screen.get().isFinishing)
    }

    @Test
    fun invalidNumberRefused() {
        val act = open()
        act.findViewById<EditText>(R.id.et_phone_number).setText("12345")
        val refused = act.getString(R.string.correctPhoneNumber)
        // Toasts are reset before each click so that showedToast proves the refusal came from that
        // click.
        ShadowToast.reset()
        act.findViewById<View>(R.id.tv_sms_code).performClick()
        awaitTrue { ShadowToast.showedToast(refused) }
        ShadowToast.reset()
        act.findViewById<EditText>(R.id.et_sms_code).setText("123456")
        act.findViewById<View>(R.id.btn_band).performClick()
        awaitTrue { ShadowToast.showedToast(refused) }
        // Both the code request and the bind must be refused before reaching the server, and the
        // remembered username stays the device account.
        assertFalse(backend.server.requests().any { it.endsWith("/api/appDataSMSCode") || it.endsWith("/api/appDataAlter") })
        assertEquals("88003579", MMKV.defaultMMKV().decodeString("remember_username"))
    }
}
