package com.galdalio.clash.act

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.net.http.NetService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer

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

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
