/*
 * Drives SplashActivity from a launcher start under Robolectric, with a fresh StartRig per test,
 * and checks which screen it opens next and what it stores. Each test first sets state by writing
 * MMKV keys or configuring rig.server, then calls startSplash. On a first start, agree taps the
 * consent dialog that holds the start. rig.nextStarted reads the screen that was started, and
 * rig.until waits for dialogs that appear after background calls.
 */
package com.galdalio.clash.act

import android.app.Dialog
import android.content.Intent
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.SplashDialog
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

/** The start from the launcher: consent, registration, session restore, update, host failover, language, crash screen. */
@RunWith(RobolectricTestRunner::class)
class SplashStartTest {
    private lateinit var rig: StartRig
    private val mmkv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        rig = StartRig()
    }

    @After
    fun tearDown() = rig.stop()

    private fun startSplash(): SplashActivity {
        // Resetting first means dialogs from an earlier start in the same test cannot satisfy a
        // later shown() check.
        ShadowDialog.reset()
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /** The shown dialog of that type (work of an earlier test may still show others). */
    private inline fun <reified T : Dialog> shown(): T? =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing }

    private fun agree() {
        // Tapping tv_pay_finish accepts consent.
        shown<SplashDialog>()!!.findViewById<View>(R.id.tv_pay_finish).performClick()
    }

    private fun assertMainScreen(intent: Intent) {
        assertEquals("com.galdalio.clash.act.NewMainActivity", intent.component!!.className)
    }

    /** A first start that registers the device and reaches the main screen. */
    private fun firstStart() {
        startSplash()
        agree()
        assertMainScreen(rig.nextStarted())
    }

    @Test
    fun consentShownOnFirstStartAndNotAgain() {
        startSplash()
        assertNotNull(shown<SplashDialog>())
        agree()
        assertNull(shown<SplashDialog>())
        // Agreement stores is_splash_first, so the second start skips the dialog and goes straight
        // to the main screen.
        assertTrue(mmkv.decodeBool("is_splash_first", false))
        assertMainScreen(rig.nextStarted())

        startSplash()
        assertNull(shown<SplashDialog>())
        assertMainScreen(rig.nextStarted())
    }

    @Test
    fun deviceRegistrationAndAutoLoginStoreTheSession() {
        firstStart()
        // Registration leaves a backend user under the stored name, the registered flag, a
        // phToken, and MainApplication.userInfo set to that name.
        val name = mmkv.decodeString("remember_username")!!
        assertNotNull(rig.server.user(name))
        assertTrue(mmkv.decodeBool("is_register", false))
        assertFalse(mmkv.decodeString("ph_token").isNullOrEmpty())
        assertEquals(name, MainApplication.userInfo!!.identifier)
    }

    @Test
    fun invalidSessionGoesToLogin() {
        // A registered, consented user whose stored phToken the backend does not recognise.
        rig.server.createUser("bob", "secret2")
        mmkv.encode("is_splash_first", true)
        mmkv.encode("is_register", true)
        mmkv.encode("remember_username", "bob")
        mmkv.encode("ph_token", "revoked")

        startSplash()
        assertEquals(LoginActivity::class.java.name, rig.nextStarted().component!!.className)
    }

    @Test
    fun updateOfferedAndForcedOneWithoutCancel() {
        // With the second argument 0 the update dialog keeps its cancel button; with 1065 it is
        // hidden.
        rig.server.setVersion(1070, 0, "new version")
        startSplash()
        agree()
        rig.until("the update dialog") { shown<DialogAppVersion>() != null }
        assertEquals(View.VISIBLE, shown<DialogAppVersion>()!!.findViewById<View>(R.id.tv_cancel).visibility)

        rig.server.setVersion(1070, 1065, "required version")
        startSplash()
        rig.until("the forced update dialog") { shown<DialogAppVersion>() != null }
        val forced = shown<DialogAppVersion>()!!
        assertEquals(View.GONE, forced.findViewById<View>(R.id.tv_cancel).visibility)

        // Confirming the forced update opens the package file for install through the FileProvider
        // authority.
        forced.findViewById<View>(R.id.tv_sure).performClick()
        val install = rig.nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.jsq.mashanglian.fileprovider", install.data!!.authority)
    }

    @Test
    fun updateWithoutDescriptionShowsTheDefaultText() {
        // A null description makes the dialog fall back to the NewVersion string.
        rig.server.setVersion(1070, 0, null)
        startSplash()
        agree()
        rig.until("the update dialog") { shown<DialogAppVersion>() != null }
        val text = shown<DialogAppVersion>()!!.findViewById<TextView>(R.id.tv_notice_content).text
        assertEquals(rig.app.getString(R.string.NewVersion), text.toString())
    }

    @Test
    fun hostFailoverMovesToTheNextHost() {
        firstStart()
        val one = "https://api.host-one.example"
        val two = "https://api.host-two.example"
        rig.server.setHostList(listOf(one, two))
        // Both hosts are listed, the first is current, and the backend fails it.
        mmkv.encode("router_host", setOf(one, two))
        mmkv.encode("current_host", one)
        rig.server.failHost(one)

        startSplash()
        assertMainScreen(rig.nextStarted())
        // The start moves to the second host and keeps the failed one under old_current_host.
        assertEquals(two, mmkv.decodeString("current_host"))
        assertEquals(one, mmkv.decodeString("old_current_host"))

        // A screen's own failover tries each listed host once, then reports none left.
        val screen = object : BaseFragment() {
            override fun init(titleBarRl: RelativeLayout, backIv: ImageView, moreIv: TextView, titleTv: TextView, container: FrameLayout) {}
        }
        // The host set is written again before the fragment's own attempts.
        mmkv.encode("router_host", setOf(one, two))
        repeat(2) { screen.switchServer() }
        // Two switches succeed, and the third returns false.
        assertFalse(screen.switchServer())
    }

    @Test
    fun savedLanguageApplied() {
        mmkv.encode("is_splash_first", true)
        mmkv.encode("languageInfo", "Chinese-HK")
        val splash = startSplash()
        val locale = splash.resources.configuration.locale
        // The stored language is applied to the splash screen's own resources before the main
        // screen opens.
        assertEquals("zh", locale.language)
        assertEquals("HK", locale.country)
        assertMainScreen(rig.nextStarted())
    }

    @Test
    fun uncaughtExceptionOpensTheCrashScreen() {
        // Calls the installed default handler directly, as an uncaught exception on this thread
        // would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crashed = rig.nextStarted()
        assertEquals(AppCrashedActivity::class.java.name, crashed.component!!.className)
        // The handler kills the process after starting the crash screen, and that screen stays
        // open when built.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertFalse(Robolectric.buildActivity(AppCrashedActivity::class.java, crashed).setup().get().isFinishing)
    }
}
