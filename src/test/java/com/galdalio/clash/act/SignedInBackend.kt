package com.galdalio.clash.act

import android.content.Intent
import android.os.Looper
import android.view.View
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.vm.LoginAtyVM
import com.tencent.mmkv.MMKV
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.time.Duration

/**
 * The stand-in backend on 127.0.0.1 with one account, signed in the way LoginActivity and
 * SplashActivity leave the app (session keys and the check-login fields in MMKV).
 */
class SignedInBackend(val name: String, password: String = "secret1") {
    /**
     * Each instance has its own rig, app and server.
     */
    private val rig = StartRig()
    val app = rig.app
    val server: BackendServer = rig.server

    init {
        rig.deriveKeys()
        server.createUser(name, password)
        val enc = { s: String -> AESUtil.byteArrayToHexStr(AESUtil.encrypt(s)) }
        val login = LoginAtyVM()
        login.login(enc(name), enc(password), enc(""))
        // Only a Success ends the wait. A Failure keeps it polling until the 15 s timeout.
        val data = (result(login) as LoginRsp).data!!
        MMKV.defaultMMKV().run {
            encode("remember_username", name)
            encode("ph_token", data.phToken)
            encode("token", data.vpnToken)
            encode("user_id", data.userId)
        }
        checkLogin()
    }

    /** The session check of every start: stores what SplashActivity stores from it. */
    fun checkLogin() {
        val vm = LoginAtyVM()
        vm.checkLogin()
        val user = (result(vm) as CheckLoginRsp).data!!
        MMKV.defaultMMKV().run {
            encode("expired", user.expired ?: true)
            encode("vpn_valid_period", user.vpnExpireTime)
            encode("userCommand", user.userCommand ?: "")
            encode("logSwitch", user.logSwitch)
        }
    }

    /** Opens the main screen, taps the view [id] (then whatever [then] taps) and gives the screen it starts. */
    fun fromMainScreen(id: Int, then: () -> Unit = {}): Intent {
        // An explicit intent naming NewMainActivity, as the launcher would send.
        val main = Robolectric.buildActivity(NewMainActivity::class.java, Intent(app, NewMainActivity::class.java))
            .setup().get()
        main.findViewById<View>(id).performClick()
        then()
        // Read from the main screen's shadow, which records what that activity started.
        return shadowOf(main).nextStartedActivity
    }

    fun stop() = rig.stop()

    private fun result(vm: BaseViewMode): Any =
        (await { vm.statusData.value as? HttpStatus.Success } ).rsp

    companion object {
        /** Runs the main looper (and its clock) until probe gives a value. */
        fun <T : Any> await(probe: () -> T?): T {
            val end = System.currentTimeMillis() + 15_000
            while (true) {
                // idleFor also moves the looper clock 50 ms, so delayed tasks run, not just those
                // already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                probe()?.let { return it }
                // Checked after the probe, so the probe gets one more try once the 15 s have
                // passed.
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
                Thread.sleep(20)
            }
        }

        fun awaitTrue(probe: () -> Boolean) {
            // A false result becomes null, which keeps await polling.
            await { if (probe()) true else null }
        }
    }
}
