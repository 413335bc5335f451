/*
 * Tests the login, register and forgotten-password screens against the server that StartRig runs,
 * built fresh before each test and stopped after it. Each test builds one activity directly, types
 * into its fields by view id, clicks through rig.click, then waits with rig.until for the server
 * or a toast, or reads the next started activity from rig.nextStarted. Results are checked in
 * MMKV's default store, in the server's users and requests, and in which screen opens next.
 */
package com.galdalio.clash.act

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.vm.LoginAtyVM
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Login, registering with a code, and the forgotten-password reset. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private lateinit var rig: StartRig

    @Before
    fun setUp() {
        rig = StartRig()
        rig.deriveKeys()
    }

    @After
    fun tearDown() = rig.stop()

    private fun type(activity: android.app.Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    /**
     * Every test that goes through login starts with the user-agreement box already ticked.
     */
    private fun openLogin(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        return login
    }

    @Test
    fun loginChecksEmptyFields() {
        val login = openLogin()
        // An empty username is expected to make tv_username_error visible, showing the
        // please_input_username string.
        type(login, R.id.et_username, "")
        rig.click(login, R.id.tv_login)
        val error = login.findViewById<TextView>(R.id.tv_username_error)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(login.getString(R.string.please_input_username), error.text.toString())
    }

    @Test
    fun loginRefusedShowsTheMessage() {
        rig.server.createUser("ann@example.org", "secret1")
        val login = openLogin()
        type(login, R.id.et_username, "ann@example.org")
        type(login, R.id.et_password, "wrong-pw")
        rig.click(login, R.id.tv_login)
        // The refusal is recognised by the toast beginning with the server's code in parentheses,
        // (1002), not by its wording.
        rig.until("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("(1002)") == true }
    }

    @Test
    fun loginAcceptedOpensTheMainScreen() {
        rig.server.createUser("ann@example.org", "secret1")
        val login = openLogin()
        type(login, R.id.et_username, "ann@example.org")
        type(login, R.id.et_password, "secret1")
        rig.click(login, R.id.tv_login)
        // A successful login must start NewMainActivity, remember the username and store a
        // non-empty ph_token in MMKV.
        assertEquals("com.galdalio.clash.act.NewMainActivity", rig.nextStarted().component!!.className)
        assertEquals("ann@example.org", MMKV.defaultMMKV().decodeString("remember_username"))
        assertFalse(MMKV.defaultMMKV().decodeString("ph_token").isNullOrEmpty())
    }

    @Test
    fun updateWithoutDescriptionRetriedAfterAFailedDownload() {
        // The server offers version 1070 with no description, and the path for that version's APK
        // answers 500, so the first download fails.
        rig.server.setVersion(1070, 1065, null)
        rig.server.failPath("/download/app-1070.apk", 500)
        openLogin()
        rig.until("the update dialog") { ShadowDialog.getShownDialogs().any { it is DialogAppVersion && it.isShowing } }
        val sure = ShadowDialog.getShownDialogs().last { it is DialogAppVersion }.findViewById<View>(R.id.tv_sure)
        sure.performClick()
        // Counts requests for the APK. Clicking sure again inside until checks that the dialog
        // starts a new download after the failure, not only the first time.
        val downloads = { rig.server.requests().count { it.endsWith("/download/app-1070.apk") } }
        rig.until("the failed download") { downloads() == 1 }
        rig.until("a second download") { sure.performClick(); downloads() >= 2 }
    }

    @Test
    fun registerWithACode() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        type(register, R.id.et_username, "carol@example.org")
        rig.click(register, R.id.tv_sms_code)
        // The server records each code it sends; the test polls until one exists for the address,
        // then types that code.
        rig.until("the code") { rig.server.lastCode("carol@example.org") != null }
        type(register, R.id.et_sms_code, rig.server.lastCode("carol@example.org")!!)
        type(register, R.id.et_password, "secret3")
        type(register, R.id.et_password_check, "secret3")
        rig.click(register, R.id.tv_register)

        assertEquals(LoginActivity::class.java.name, rig.nextStarted().component!!.className)
        assertNotNull(rig.server.user("carol@example.org"))
        assertEquals("carol@example.org", MMKV.defaultMMKV().decodeString("remember_username"))
    }

    @Test
    fun forgottenPasswordIsReset() {
        rig.server.createUser("dave@example.org", "oldpass1")
        val screen = Robolectric.buildActivity(ForGetPwdActivity::class.java).setup().get()
        type(screen, R.id.et_phone_number, "dave@example.org")
        rig.click(screen, R.id.tv_sms_code)
        rig.until("the code") { rig.server.lastCode("dave@example.org") != null }
        type(screen, R.id.et_sms_code, rig.server.lastCode("dave@example.org")!!)
        type(screen, R.id.et_new_password, "newpass1")
        type(screen, R.id.et_password_check, "newpass1")
        rig.click(screen, R.id.tv_sure)
        assertEquals(LoginActivity::class.java.name, rig.nextStarted().component!!.className)

        // A fresh LoginAtyVM logs in with the new password. Each value is AESUtil-encrypted and
        // hex-encoded, the third being an encrypted empty string, and the answer is expected to
        // carry code 1000.
        val vm = LoginAtyVM()
        fun enc(s: String) = AESUtil.byteArrayToHexStr(AESUtil.encrypt(s))
        vm.login(enc("dave@example.org"), enc("newpass1"), enc(""))
        rig.until("the login answer") { vm.statusData.value is HttpStatus.Success }
        assertEquals("1000", ((vm.statusData.value as HttpStatus.Success).rsp as LoginRsp).code)
        // The reset screen is expected to be finishing once it has opened the login screen.
        assertTrue(screen.isFinishing)
    }
}
