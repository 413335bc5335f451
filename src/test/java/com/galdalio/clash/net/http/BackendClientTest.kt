package com.galdalio.clash.net.http

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.galdalio.clash.act.StartRig
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.AsyncCallback
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.vm.LoginAtyVM
import com.galdalio.clash.vm.SplashAtyVM
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.engine.SignatureKeys

/** The backend client as the screens use it, against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    private lateinit var rig: StartRig
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        rig = StartRig()
        // What SplashActivity does with the engine's keys for the app's signature.
        rig.deriveKeys()
        server = rig.server
    }

    @After
    fun tearDown() = rig.stop()

    private fun enc(s: String) = AESUtil.byteArrayToHexStr(AESUtil.encrypt(s))

    /** Runs the main looper until the view model posts Success or Failure. */
    private fun awaitResult(vm: PublicViewMode): HttpStatus {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = vm.statusData.value
            if (s is HttpStatus.Success || s is HttpStatus.Failure) return s
            Thread.sleep(20)
        }
        throw AssertionError("no answer, last status ${vm.statusData.value}")
    }

    private fun login(name: String, password: String): HttpStatus {
        val vm = LoginAtyVM()
        vm.login(enc(name), enc(password), enc(""))
        return awaitResult(vm)
    }

    @Test
    fun loginAcceptedAndRefused() {
        server.createUser("ann@example.org", "secret1")

        val ok = (login("ann@example.org", "secret1") as HttpStatus.Success).rsp as LoginRsp
        assertEquals("1000", ok.code)
        assertTrue(ok.data!!.phToken!!.isNotEmpty())

        val refused = (login("ann@example.org", "wrong-pw") as HttpStatus.Success).rsp as LoginRsp
        assertEquals("1002", refused.code)
    }

    @Test
    fun deviceRegistrationByEncryptedBody() {
        val sign = AESUtil.getSingInfo(RuntimeEnvironment.getApplication(), "com.jsq.mashanglian", "SHA256")!![0]!!
        val json = JsonObject().apply {
            addProperty("password", "123456")
            addProperty("checkPassword", "123456")
            addProperty("invitationCode", "5055")
            addProperty("androidDevice", "dev-42")
            addProperty("pkg", "com.jsq.mashanglian")
        }
        val data = AESUtil.byteArrayToHexStr(
            AESUtil.RegisterEncrypt(json.toString(), SignatureKeys.registerKey(sign), SignatureKeys.registerKiv(sign))
        )

        val vm = SplashAtyVM()
        vm.registerByEncryption(mutableMapOf("data" to data))
        val rsp = (awaitResult(vm) as HttpStatus.Success).rsp as RegisterRsp
        assertEquals("200", rsp.code)
        val name = rsp.data!!.phoneNumber!!
        assertNotNull(server.user(name))
        assertEquals(0L, server.user(name).expiry)

        val again = SplashAtyVM()
        again.registerByEncryption(mutableMapOf("data" to data))
        val second = (awaitResult(again) as HttpStatus.Success).rsp as RegisterRsp
        assertEquals("20062", second.code)
        assertEquals(name, second.data!!.phoneNumber)
    }

    @Test
    fun checkLoginDecodesTheEncryptedAnswer() {
        server.createUser("bob", "secret2")
        val token = ((login("bob", "secret2") as HttpStatus.Success).rsp as LoginRsp).data!!.phToken
        MMKV.defaultMMKV().encode("remember_username", "bob")
        MMKV.defaultMMKV().encode("ph_token", token)

        val vm = LoginAtyVM()
        vm.checkLogin()
        val rsp = (awaitResult(vm) as HttpStatus.Success).rsp as CheckLoginRsp
        assertEquals(0, rsp.code)
        assertEquals("bob", rsp.data!!.identifier)
        assertEquals(true, rsp.data!!.expired)

        server.expireSessions("bob")
        val after = LoginAtyVM()
        after.checkLogin()
        assertEquals(1088, ((awaitResult(after) as HttpStatus.Success).rsp as CheckLoginRsp).code)
    }

    @Test
    fun hostListFetchedDecryptedAndStored() {
        server.setHostList(listOf("https://api.host-one.example", "https://api.host-two.example"))
        var done = false
        PublicViewMode().getHost(object : AsyncCallback {
            override fun suc() { done = true }
            override fun err() = throw AssertionError("host list failed")
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done)
        assertEquals("https://api.host-one.example", MMKV.defaultMMKV().decodeString("first_host"))
        assertEquals(
            setOf("https://api.host-one.example", "https://api.host-two.example"),
            MMKV.defaultMMKV().decodeStringSet("router_host")
        )
    }

    @Test
    fun eachRequestEndsWithItsOwnAnswer() {
        val plain = PublicViewMode()
        plain.doAsyncNullable(HttpReqType.APPSHAREINFO) { "answer" }
        assertEquals("answer", (awaitResult(plain) as HttpStatus.Success).rsp)

        val empty = PublicViewMode()
        empty.doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) { "" }
        assertTrue(awaitResult(empty) is HttpStatus.Failure)
    }

    @Test
    fun serverFailureBecomesFailure() {
        server.failPath("/api/login", 500)
        val status = login("anyone", "whatever")
        assertTrue(status is HttpStatus.Failure)
        assertEquals(HttpReqType.LOGIN, status.reqType)
    }
}
