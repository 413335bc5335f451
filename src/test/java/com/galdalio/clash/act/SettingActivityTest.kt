/*
 * Drives the settings screen, and the screens it opens, under Robolectric against the
 * BackendServer that StartRig provides. It covers language switching, password change, profile
 * repair, host switching, behaviour-log upload, per-app proxy choice, account deletion and logout.
 * Each test builds a fresh StartRig, then signs in through LoginAtyVM and writes the session keys
 * to the default MMKV, so that screens built afterwards start signed in. openSettings reaches
 * SettingActivity through NewMainActivity's settings button rather than launching it bare.
 * Background work is observed by polling with waitUntil, which runs the main looper between
 * checks.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.AppInfoEntity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.levellog.LogcatService
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogSureCancelLogOut
import com.galdalio.clash.vm.LoginAtyVM
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.jakewharton.processphoenix.ProcessPhoenix
import com.pelvarel.vpn.service.store.ServiceStore
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
import stubs.backend.BackendServer
import java.io.File

/** The settings screen as the main screen opens it, against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private lateinit var rig: StartRig
    private lateinit var app: Application
    private lateinit var server: BackendServer
    /**
     * A getter, so each use fetches the default MMKV instance again instead of holding one across
     * the rig's lifetime.
     */
    private val mmkv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        rig = StartRig()
        // Runs before any test encrypts a field or sends a request, so every test starts after it.
        rig.deriveKeys()
        app = rig.app
        server = rig.server
    }

    @After
    fun tearDown() = rig.stop()

    // ---- helpers

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The open dialog holding [id]; the main screen's own dialogs may open after it. */
    private fun dialogWith(id: Int): Dialog =
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * Polls cond, running queued main-looper tasks before each check and sleeping 20 ms between
     * checks so network threads can progress. With the default 15 000 ms timeout that is roughly
     * 750 rounds. It then throws an AssertionError that names what.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun await(vm: LoginAtyVM): HttpStatus {
        // Loading or null values keep it polling; only a Success or a Failure ends the wait.
        waitUntil("an answer") { vm.statusData.value.let { it is HttpStatus.Success || it is HttpStatus.Failure } }
        return vm.statusData.value!!
    }

    /**
     * Login fields travel AES-encrypted and hex-encoded, the same form LoginAtyVM.login is given
     * here.
     */
    private fun enc(s: String) = AESUtil.byteArrayToHexStr(AESUtil.encrypt(s))

    /** Logs in as LoginActivity does and keeps the session it stores; a paid account first buys 30 days. */
    private fun signIn(name: String, password: String, paid: Boolean = false): String {
        server.createUser(name, password)
        val login = LoginAtyVM()
        login.login(enc(name), enc(password), enc(""))
        // If the backend answered Failure, this cast throws, so the test fails at the login step
        // rather than later.
        val rsp = (await(login) as HttpStatus.Success).rsp as LoginRsp
        assertEquals("1000", rsp.code)
        // Writes the same keys the app's screens read a session from.
        mmkv.encode("token", rsp.data?.vpnToken)
        mmkv.encode("ph_token", rsp.data?.phToken)
        mmkv.encode("user_id", rsp.data?.userId)
        mmkv.encode("remember_username", name)
        mmkv.encode("remember_password", password)
        mmkv.encode("is_register", true)
        // Must follow login, which supplies phToken, and precede checkLogin, so the check already
        // reports the paid period.
        if (paid) buyMonth(name, rsp.data!!.phToken!!)
        val check = LoginAtyVM()
        check.checkLogin()
        val data = ((await(check) as HttpStatus.Success).rsp as CheckLoginRsp).data!!
        // A missing expired flag counts as expired, and a missing validity period is stored as 0.
        mmkv.encode("expired", data.expired ?: true)
        mmkv.encode("vpn_valid_period", data.vpnExpireTime ?: 0L)
        mmkv.encode("userCommand", data.userCommand ?: "")
        return name
    }

    /** An order for the 30-day product, paid by this test's own call to the payment stand-in. */
    private fun buyMonth(name: String, phToken: String) {
        // Buys the 30-day product at 15.00, with the user's name as the phone number.
        val body = FormBody.Builder().add("phoneNumber", name).add("phToken", phToken)
            .add("totalFee", "15.00").add("rechargeDays", "30").add("payType", "1").build()
        // Sent with a plain OkHttpClient, outside the app's network layer; the response is closed
        // unread.
        OkHttpClient().newCall(Request.Builder().url(server.url() + "/api/phPay").post(body).build()).execute().close()
        // Marks this user's newest order paid; last() throws if the POST created no order.
        server.markOrderPaid(server.orders(name).last().outTradeNo)
    }

    /** The main screen, then its settings entry. */
    private fun openSettings(): ActivityController<SettingActivity> {
        val main = Robolectric.buildActivity(NewMainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.IvSetting).performClick()
        // nextStartedActivity removes the intent from the queue, so later checks only see starts
        // that come after it.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)
        // Built from the main screen's own intent, so any extras it set reach the settings screen.
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup()
    }

    /**
     * Taps a row on from, checks that it started cls, and returns that screen set up from the same
     * intent.
     */
    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): T {
        from.findViewById<View>(id).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Forces a measure and layout pass so findViewHolderForAdapterPosition has holders. Width is
     * exactly 1080 px and height at most 1920 px, so rows below that height stay without a holder.
     */
    private fun layOut(rv: RecyclerView) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
    }

    /**
     * True if any toast shown so far in this test had exactly the resolved text of res.
     */
    private fun toasted(res: Int) = ShadowToast.showedToast(app.getString(res))

    /**
     * Peeks without removing, so a waitUntil loop can use it and leave the intent for a later
     * nextStartedActivity.
     */
    private fun nextStartedClass(): String? = shadowOf(app).peekNextStartedActivity()?.component?.className

    /**
     * Blocks on the binder's suspend query; the !! throws if the main screen has not bound the
     * profile service.
     */
    private fun profiles() = runBlocking { NewMainActivity.profileBinder!!.queryAll() }

    // ---- language switching

    @Test
    fun languageSavedAndAppRestartedInIt() {
        signIn("lang_user", "secret1")
        val setting = openSettings().get()
        setting.findViewById<View>(R.id.llLanguageSwitching).performClick()
        idle()
        // The newest bottom sheet is the language list that the tap has just opened.
        val sheet = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().last()
        val list = sheet.findViewById<RecyclerView>(R.id.RvLanguage)!!
        layOut(list)
        // Row 2 is Traditional Chinese (Hong Kong).
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.clBox).performClick()
        idle()

        // The choice is stored under languageInfo and applied to the current resources before the
        // restart.
        assertEquals("Chinese-HK", mmkv.decodeString("languageInfo"))
        assertEquals("HK", setting.resources.configuration.locale.country)
        // The restart goes through SplashActivity with CLEAR_TASK, and the settings screen
        // finishes itself.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(setting.isFinishing)
        // a screen opened after the restart shows the chosen language
        assertEquals("設定", openSettings().get().findViewById<TextView>(R.id.tvSetting).text.toString())
    }

    // ---- password change

    @Test
    fun passwordChangeAcceptedGoesBackToLogin() {
        signIn("pw_user", "secret1")
        // The screen is reached through the settings row, not built directly.
        val change = open(openSettings().get(), R.id.ll_change_psw, ChangePwdActivity::class.java)
        change.findViewById<EditText>(R.id.et_original_password).setText("secret1")
        change.findViewById<EditText>(R.id.et_new_password).setText("secret22")
        change.findViewById<View>(R.id.tv_change).performClick()

        // nextStartedClass only peeks, so the intent is still queued when the next line takes it.
        waitUntil("the login screen") { nextStartedClass() == LoginActivity::class.java.name }
        val login = shadowOf(app).nextStartedActivity
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(change.isFinishing)
        // The remembered password is removed once it changes.
        assertNull(mmkv.decodeString("remember_password", null))
        // The new password is the one the backend now accepts.
        val vm = LoginAtyVM()
        // Logging in again with the new password is what proves the backend stored it.
        vm.login(enc("pw_user"), enc("secret22"), enc(""))
        assertEquals("1000", ((await(vm) as HttpStatus.Success).rsp as LoginRsp).code)
    }

    @Test
    fun passwordChangeRetriedAfterARefusalOpensLoginOnce() {
        // A first attempt with a wrong old password, then a correct retry, must start the login
        // screen exactly once.
        signIn("pw_user3", "secret1")
        val change = open(openSettings().get(), R.id.ll_change_psw, ChangePwdActivity::class.java)
        change.findViewById<EditText>(R.id.et_original_password).setText("wrong-pw")
        change.findViewById<EditText>(R.id.et_new_password).setText("secret22")
        change.findViewById<View>(R.id.tv_change).performClick()
        val refused = app.getString(R.string.PasswordModificationFailed)
        // Matched by prefix, since the refusal toast may carry more text after the string.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith(refused) == true }

        change.findViewById<EditText>(R.id.et_original_password).setText("secret1")
        change.findViewById<View>(R.id.tv_change).performClick()
        waitUntil("the login screen") { nextStartedClass() == LoginActivity::class.java.name }
        // Consumes the one expected start; the final check then requires the queue to be empty.
        shadowOf(app).nextStartedActivity
        idle()
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun passwordChangeRefusedTooShortOrSameAsOld() {
        signIn("pw_user2", "secret1")
        val change = open(openSettings().get(), R.id.ll_change_psw, ChangePwdActivity::class.java)
        val old = change.findViewById<EditText>(R.id.et_original_password)
        val new = change.findViewById<EditText>(R.id.et_new_password)
        old.setText("secret1")

        // Five characters, refused with PasswordLength before any request.
        new.setText("abc12")
        change.findViewById<View>(R.id.tv_change).performClick()
        idle()
        assertTrue(toasted(R.string.PasswordLength))

        // Equal to the old password, refused with PasswordSame.
        new.setText("secret1")
        change.findViewById<View>(R.id.tv_change).performClick()
        idle()
        assertTrue(toasted(R.string.PasswordSame))

        // Both refusals happen on the device: the backend log has no password-change call.
        assertFalse(server.requests().contains("POST /api/changePwd"))
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertFalse(change.isFinishing)
    }

    // ---- initialization repair

    @Test
    fun repairRebuildsTheProfile() {
        signIn("fix_user", "secret1", paid = true)
        val setting = openSettings().get()
        // Repair needs the subscription address, the subscribed flag and a profile already created
        // by the main screen.
        waitUntil("the subscription profile") { NewMainActivity.subUrl != null && NewMainActivity.subbed && profiles().isNotEmpty() }
        // single() also asserts that there is exactly one profile before the repair.
        val before = profiles().single()

        setting.findViewById<View>(R.id.ll_chushihua).performClick()
        waitUntil("the repair") { toasted(R.string.RepairCompletedInit) }

        val after = profiles().single()
        // A new uuid shows that the profile was deleted and created again, not updated in place.
        assertNotEquals(before.uuid, after.uuid)
        assertEquals(Conf.getClashConfName(app), after.name)
        assertEquals(NewMainActivity.subUrl, after.source)
        // The rebuilt profile is the active one, and its uuid is published in
        // NewMainActivity.newUuid.
        assertEquals(after.uuid, runBlocking { NewMainActivity.profileBinder!!.queryActive() }!!.uuid)
        assertEquals(after.uuid.toString(), NewMainActivity.newUuid)
    }

    @Test
    fun repairWithTheProfileServiceNotBoundEndsItsSpinner() {
        signIn("fix_user2", "secret1", paid = true)
        val setting = openSettings().get()
        waitUntil("the subscription address") { NewMainActivity.subUrl != null }
        // Clearing the binder leaves repair with no profile service to use.
        NewMainActivity.profileBinder = null
        setting.findViewById<View>(R.id.ll_chushihua).performClick()
        waitUntil("the repair to end") { toasted(R.string.FixTimeout) }
        // Even on the timeout path the loading dialog is dismissed.
        assertFalse(setting.baseLoading!!.isShowing)
    }

    // ---- source (server) switching

    @Test
    fun serverPickedBecomesTheCurrentHost() {
        signIn("host_user", "secret1")
        val backup = "https://backup-one.example"
        // The backend will list two hosts; the test then picks the second.
        server.setHostList(listOf("https://main-one.example", backup))
        val setting = openSettings().get()
        setting.findViewById<View>(R.id.llSourceSwitching).performClick()
        waitUntil("the server list") { ShadowDialog.getShownDialogs().any { it is DialogDoMainChoose } }
        // The host dialog is the open one holding but_try.
        val dialog = dialogWith(R.id.but_try) as DialogDoMainChoose
        layOut(dialog.domainRecyclerView)
        // The row is found by address, so it does not depend on the order the list shows.
        val row = dialog.domainListAdapter.data.indexOfFirst { it.address == backup }
        dialog.domainRecyclerView.findViewHolderForAdapterPosition(row)!!.itemView.performClick()

        // Tapping a row alone stores the host and switches NetService to it at once.
        assertEquals(backup, mmkv.decodeString("current_host"))
        assertEquals(backup, NetService.getCurrentUrl())
        // The try button restarts the process through ProcessPhoenix and drops the stored
        // subscription address.
        dialog.but_try.performClick()
        assertEquals(ProcessPhoenix::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(mmkv.decodeString("PROFILE_SUB_URL", null))
    }

    // ---- behaviour log

    @Test
    fun behaviourLogRecordedUploadedAndRemoved() {
        val user = signIn("log_user", "secret1")
        val setting = openSettings().get()
        // The collector writes to filesDir/applogs/<process name>.log, which must not exist before
        // the switch is turned on.
        val logFile = File(File(app.filesDir, "applogs"), Application.getProcessName() + ".log")
        assertFalse(logFile.exists())

        // The first tap asks for confirmation; confirming starts LogcatService.
        setting.findViewById<View>(R.id.llUpErrorLog).performClick()
        idle()
        dialogWith(R.id.tvSure).findViewById<View>(R.id.tvSure).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(LogcatService::class.java.name, start.component!!.className)
        // Robolectric only records the start, so the test builds the service and delivers the
        // start command itself.
        val service = Robolectric.buildService(LogcatService::class.java, start).create().startCommand(0, 1)
        assertTrue(mmkv.decodeBool("BehaviorLogSwitch", false))
        // Waits until the file exists and contains LogcatService text.
        waitUntil("the log file") { logFile.exists() && logFile.readText().contains("LogcatService") }

        // A second tap stops the service and uploads the log; destroy ends it as the system would.
        setting.findViewById<View>(R.id.llUpErrorLog).performClick()
        assertEquals(LogcatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        waitUntil("the upload") { toasted(R.string.BehaviorLogSuccessfully) }

        // The upload lands under filesDir/oss/galdalio/app/errlog/wf/<user>, and single() requires
        // exactly one file there.
        val uploaded = File(app.filesDir, "oss/galdalio/app/errlog/wf/$user").listFiles()!!.single()
        assertTrue(uploaded.name.startsWith("${user}_") && uploaded.name.endsWith(".txt"))
        assertTrue(uploaded.readText().contains("点击日志上传按钮"))
        // After the upload, the local log is deleted and the switch is stored off.
        assertFalse(logFile.exists())
        assertFalse(mmkv.decodeBool("BehaviorLogSwitch", true))
    }

    @Test
    fun logUploadFailingOnTheClientSideShowsTheError() {
        // Built without any sign-in; the callback only needs an activity to report to.
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val callback: OSSCompletedCallback<PutObjectRequest, PutObjectResult> =
            UploadTaskCallback().apply { activity = setting; files = listOf("log.txt") }
        // A failure before the request reaches the service comes with no service exception.
        callback.onFailure(null, ClientException("no network"), null)
        idle()
        assertTrue(toasted(R.string.LogUploadedFiler))
    }

    // ---- apps routed through the proxy

    @Test
    fun appsChosenForTheProxyAreStored() {
        // Two launcher apps, so the list offers a choice and the test can check that the one not
        // chosen stays out.
        installLauncherApp("com.example.maps", "Maps")
        installLauncherApp("com.example.mail", "Mail")
        signIn("apps_user", "secret1")
        val apps = open(openSettings().get(), R.id.llInstallApplication, InstallApplicationActivity::class.java)
        // The list loads in the background; a set adapter marks it as ready.
        waitUntil("the app list") { apps.findViewById<RecyclerView>(R.id.RvIcon).adapter != null }
        val list = apps.findViewById<RecyclerView>(R.id.RvIcon)
        layOut(list)
        // The row index comes from the adapter's own list, so it does not depend on its sort
        // order.
        val row = apps.installApplicationAdapter.getChoose().indexOfFirst { it.packageName == "com.example.maps" }
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.clBox).performClick()

        // The choice reaches both package sets of ServiceStore and the JSON saved under
        // appSettingInfo.
        assertEquals(setOf("com.example.maps"), ServiceStore(app).packages)
        assertEquals(setOf("com.example.maps"), ServiceStore(app).accessControlPackages)
        assertTrue(mmkv.decodeString("appSettingInfo")!!.contains("com.example.maps"))
        assertFalse(mmkv.decodeString("appSettingInfo")!!.contains("com.example.mail"))
    }

    @Test
    fun appWithTwoLauncherEntriesDeselectedAndListKeptOnResume() {
        // One app with two launcher entries, chosen in an earlier session: both rows show chosen.
        installLauncherApp("com.example.maps", "Maps")
        // Installing the same package twice adds a second launcher entry for it.
        installLauncherApp("com.example.maps", "Maps")
        // A saved earlier selection, as JSON of AppInfoEntity, makes both rows show as chosen.
        mmkv.encode("appSettingInfo", Gson().toJson(listOf(AppInfoEntity("Maps", "com.example.maps", "", true))))
        val screen = Robolectric.buildActivity(InstallApplicationActivity::class.java).setup()
        val apps = screen.get()
        val list = apps.findViewById<RecyclerView>(R.id.RvIcon)
        waitUntil("the app list") { list.adapter != null }
        val rows = apps.installApplicationAdapter.getChoose().withIndex().filter { it.value.packageName == "com.example.maps" }
        assertTrue(rows.size == 2 && rows.all { it.value.isChoose })
        for (row in rows) {
            // Laid out again before each tap, since the previous tap may rebind rows.
            layOut(list)
            list.findViewHolderForAdapterPosition(row.index)!!.itemView.findViewById<View>(R.id.clBox).performClick()
        }
        // Deselecting both rows leaves no package stored and an empty JSON list.
        assertEquals(emptySet<String>(), ServiceStore(app).packages)
        assertEquals("[]", mmkv.decodeString("appSettingInfo"))

        val count = apps.installApplicationAdapter.itemCount
        // Detaching the adapter lets the wait below see resume bind the list anew.
        list.adapter = null
        screen.pause().resume()
        waitUntil("the list bound again") { list.adapter != null }
        // Same count after resume, so rebinding did not add rows.
        assertEquals(count, apps.installApplicationAdapter.itemCount)
    }

    /**
     * Registers the package and one MAIN/LAUNCHER entry for it. Calling it again for the same
     * package adds another entry. The icon is the app's own launcher mipmap, so loading the icon
     * finds a resource.
     */
    private fun installLauncherApp(pkg: String, label: String) {
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; name = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                name = "$pkg.Main"
                processName = pkg
                applicationInfo = appInfo
                icon = R.mipmap.ic_launcher
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info
        )
    }

    // ---- account deletion

    @Test
    fun accountDeletionEndsAtLogin() {
        signIn("del_user", "secret1")
        val setting = openSettings().get()
        setting.findViewById<View>(R.id.llLogout).performClick()
        idle()
        // The account dialog is the open one holding the cbXhe box.
        val dialog = dialogWith(R.id.cbXhe) as DialogSureCancelLogOut
        // Confirming with the box unchecked only shows checkStr and sends no deletion.
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        idle()
        assertTrue(toasted(R.string.checkStr))
        assertFalse(server.requests().contains("POST /api/logOutDel"))

        dialog.findViewById<CheckBox>(R.id.cbXhe).isChecked = true
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        waitUntil("the login screen") { nextStartedClass() == LoginActivity::class.java.name }
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The backend marks the user deleted, and the settings screen finishes.
        assertTrue(server.user("del_user").deleted)
        assertTrue(setting.isFinishing)
    }

    // ---- logout

    @Test
    fun logoutClearsTheSession() {
        signIn("out_user", "secret1", paid = true)
        val setting = openSettings().get()
        waitUntil("the subscription profile") { NewMainActivity.subbed && profiles().isNotEmpty() }
        // Behaviour-log collection is running when the user leaves.
        setting.findViewById<View>(R.id.llUpErrorLog).performClick()
        idle()
        dialogWith(R.id.tvSure).findViewById<View>(R.id.tvSure).performClick()
        // Only created, so the service is running when logout has to stop it.
        Robolectric.buildService(LogcatService::class.java, shadowOf(app).nextStartedService).create()

        setting.findViewById<View>(R.id.llLogout).performClick()
        idle()
        val dialog = dialogWith(R.id.cbXhe) as DialogSureCancelLogOut
        dialog.findViewById<CheckBox>(R.id.cbXhe).isChecked = true
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        waitUntil("the login screen") { nextStartedClass() == LoginActivity::class.java.name }
        waitUntil("the profiles deleted") { profiles().isEmpty() }

        // Each of these keys must be cleared by logout.
        for (key in listOf("ph_token", "token", "node_select_name_key", "userCommand", "NODE_All_ITEM_NAME_KEY", "PROFILE_SUB_URL")) {
            assertNull(key, mmkv.decodeString(key, null))
        }
        assertFalse(NewMainActivity.subbed)
        assertFalse(mmkv.decodeBool("BehaviorLogSwitch", true))
        assertEquals(LogcatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The remembered user name is kept.
        assertNotNull(mmkv.decodeString("remember_username", null))
    }
}
