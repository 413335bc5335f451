package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.AESUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.engine.SignatureKeys

/**
 * What the start tests share: the installed package gets a signing certificate, the stand-in
 * backend runs on 127.0.0.1 and the backend setting points at it.
 */
class StartRig {
    val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication
    val server: BackendServer

    init {
        val cert = "test certificate of ${app.packageName}".toByteArray()
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(cert))
        server = BackendServer.forCertificate(cert).start()
        NetService.backendOverride = server.url()
    }

    /** The backend keys SplashActivity derives from the signature, for screens opened without it. */
    fun deriveKeys() {
        val sign = AESUtil.getSingInfo(app, app.packageName, "SHA256")!![0]!!
        MainApplication.KEY2 = SignatureKeys.ss1(sign)
        MainApplication.IV2 = SignatureKeys.ss2(sign)
    }

    fun stop() {
        NetService.backendOverride = null
        server.stop()
    }

    /** Runs the main looper (real time passes for the network) until cond holds. */
    fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The next activity the app started, waiting for it. */
    fun nextStarted(): Intent {
        var next: Intent? = null
        until("an activity to start") {
            next = shadowOf(app).nextStartedActivity
            next != null
        }
        return next!!
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
