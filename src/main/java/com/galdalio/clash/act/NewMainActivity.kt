/*
 * After login this screen builds the profile and core binders in onCreate and keeps them, with the
 * subscription state, in the companion where other screens read them. Once started it fires the
 * view-model requests. Their answers come back through httpSuccess and httpFailure, which store
 * the subscription address and hand it to setSubscription on the IO dispatcher, or open update,
 * notice, expiry and promotion dialogs. The upload timer asks NewAccFragment for its connection id
 * each minute. setExpireDate redraws the membership line on create and on each resume.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.common.util.getIntent
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.wrap
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.levellog.LogcatService
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.net.http.entity.PhDownloadUrlRsp
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.ActivityViewDialog
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.view.dialog.EndTimeViewDialog
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewNormal
import com.galdalio.clash.webview.CustomerServiceWebView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The main screen after login. It hosts NewAccFragment, holds the VPN binders and the subscription
 * state the other screens read, and runs the work only it starts: the subscription address, the
 * heartbeat, the version check, notices, expiry reminders and promotions.
 */
class NewMainActivity : BaseActivity() {

    private lateinit var mainAtyVM: MainAtyVM
    private lateinit var tvVIP: TextView
    private var uploadTimer: Timer? = null

    companion object {
        /**
         * Both are created anew by each onCreate; setSubscription does nothing while profileBinder
         * is null.
         */
        var profileBinder: IProfileManager? = null
        var clashBinder: IClashManager? = null

        // The subscription address from getAirNodes. Node screens and the host switch rewrite it.
        var subUrl: String? = null

        /**
         * The uuid, as text, of the profile last committed by setSubscription; setNewUuid lets
         * Java callers replace it.
         */
        @JvmField
        var newUuid: String? = null
        /**
         * Becomes true once setSubscription has committed a profile; nothing here sets it back to
         * false.
         */
        var subbed = false

        // The screen on show, for the settings screen's logout.
        var running: NewMainActivity? = null

        @JvmStatic
        fun setNewUuid(uuid: String?) {
            newUuid = uuid
        }

        /**
         * Keeps the one profile named by Conf (deleting any other), or creates it, then activates
         * it, points it at url with a 30 minute interval and commits it. The commit fetches the
         * subscription, and the core publishes the nodes with ACTION_NODE_LIST.
         */
        suspend fun setSubscription(url: String) {
            if (TextUtils.isEmpty(url)) {
                Log.d("setSub2 url isEmpty")
                return
            }
            val pm = profileBinder ?: return
            val confName = Conf.getClashConfName(MainApplication.app)
            var profile: Profile? = null
            // Each profile with another name is deleted; profiles with the configured name are all
            // kept, and the last one listed becomes profile.
            pm.queryAll().forEach {
                if (it.name != confName) {
                    Log.d("setSub2 delete ==>${it.name}")
                    pm.delete(it.uuid)
                } else {
                    profile = it
                }
            }
            // Only when no profile carries the name is a new Url profile created.
            if (profile == null) {
                val uuid = pm.create(Profile.Type.Url, confName)
                // The pause gives the new profile time to become queryable by uuid.
                delay(500)
                profile = pm.queryByUUID(uuid)
            }
            // If the new profile still can't be found, nothing is activated or committed.
            val p = profile ?: return
            pm.setActive(p)
            pm.patch(p.uuid, p.name, url, 30 * 60 * 1000L)
            pm.commit(p.uuid) { status ->
                Log.d("setSub2 updateStatus: " + Gson().toJson(status.args) + ", pro==>" + status.progress)
            }
            // Set only after commit returns, so each early return above leaves newUuid and subbed
            // unchanged.
            newUuid = p.uuid.toString()
            subbed = true
        }
    }

    /**
     * The page number of the paged lists (orders, promotions); the first page is 1.
     */
    class PageInfo {
        /**
         * The page is readable both as the field and through getPage; nextPage adds one and reset
         * goes back to 1.
         */
        @JvmField
        var page = 1

        fun getPage(): Int = page

        fun nextPage() {
            page++
        }

        fun reset() {
            page = 1
        }

        fun isFirstPage(): Boolean = page == 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so the settings screen can reach this instance for its whole life.
        running = this
        setContentView(R.layout.new_main_activity)

        profileBinder = ProfileManager(applicationContext).wrap()
        clashBinder = ClashManager(applicationContext).wrap()

        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this, mainAtyVM)

        // On recreation the fragment manager brings back the earlier NewAccFragment, so a new one
        // is added only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, NewAccFragment())
                .commit()
        }
        // initViews must run before setExpireDate, which writes to tvVIP.
        initViews()
        setExpireDate()

        // The answers share one LiveData, which keeps only the latest value while the screen is
        // not started, so the requests go out once it is.
        lifecycleScope.launchWhenStarted {
            // launchWhenStarted runs this block once; later stops and starts don't send the
            // requests again.
            mainAtyVM.getAirNodes()
            mainAtyVM.startHeartBeat()
            mainAtyVM.appCheck()
            mainAtyVM.getNoticeInfo()
            mainAtyVM.getExpiryDays()
            mainAtyVM.getActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        setExpireDate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed stays reachable.
        if (running === this) running = null
        // The heartbeat and the upload timer both stop with the screen.
        mainAtyVM.stopHeartBeat()
        stopUploadTimer()
    }

    private fun initViews() {
        tvVIP = findViewById(R.id.tvVIP)
        findViewById<View>(R.id.clSetting).setOnClickListener { openSetting() }
        findViewById<View>(R.id.IvSetting).setOnClickListener { openSetting() }
        findViewById<View>(R.id.IvCustomerService).setOnClickListener {
            startActivity(Intent(this, CustomerServiceWebView::class.java))
        }
        findViewById<View>(R.id.IvActivity).setOnClickListener { openActivity() }
        findViewById<View>(R.id.tvActivityTimer).setOnClickListener { openActivity() }
        findViewById<View>(R.id.clVIP).setOnClickListener { openMemberRecharge() }
        findViewById<View>(R.id.IvVIP).setOnClickListener { openMemberRecharge() }
        findViewById<View>(R.id.IvRechargeIc).setOnClickListener { openMemberRecharge() }
        findViewById<View>(R.id.tvRenewMembership).setOnClickListener { openMemberRecharge() }
        findViewById<View>(R.id.tvTemporaryAccount).setOnClickListener { bindAccount() }
    }

    private fun openSetting() {
        startActivity(Intent(this, SettingActivity::class.java))
    }

    private fun openActivity() {
        startActivity(Intent(this, ActivityActivity::class.java))
    }

    private fun openMemberRecharge() {
        startActivity(Intent(this, MemberRechargeActivity::class.java))
    }

    /**
     * An account that is already a phone number or e-mail address is bound; otherwise the user
     * chooses phone or e-mail and binds it in BandPhoneActivity.
     */
    private fun bindAccount() {
        // The remembered username decides: a phone number or e-mail means already bound, and only
        // a toast is shown.
        val account = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        if (Utils.isEmail(account) || Utils.isPhoneNumber(account)) {
            RxToast.info(resources.getString(R.string.bindingAgi))
            return
        }
        val dialogBandChoose = DialogBandChoose(this)
        dialogBandChoose.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                // The choice reaches BandPhoneActivity as the isPhone extra, and the dialog closes
                // once the screen is started.
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
                dialogBandChoose.dismiss()
            }
        })
        dialogBandChoose.show()
    }

    /**
     * Reports the connection every 60 s while the VPN runs; the id is the one the connect screen
     * got from AppStartupStatus.
     */
    fun startUploadTimer() {
        // Stopping first keeps a single timer running however often this is called.
        stopUploadTimer()
        uploadTimer = Timer()
        uploadTimer?.schedule(object : TimerTask() {
            // Runs on the Timer's own thread. The fragment is looked up on every tick, and -1 (no
            // fragment or no id) skips the report. The first report comes 60 s after the start,
            // then one every 60 s.
            override fun run() {
                val fragment =
                    supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? NewAccFragment
                val connectId = fragment?.connectId ?: -1
                Log.d("upload timer connectId==>$connectId")
                if (connectId != -1) {
                    mainAtyVM.appUpStatus(connectId)
                }
            }
        }, 60 * 1000L, 60 * 1000L)
    }

    fun stopUploadTimer() {
        uploadTimer?.cancel()
        uploadTimer = null
    }

    /**
     * Ends the behaviour log collection (logout).
     */
    fun finishLog() {
        // The switch is stored as off before the service is stopped.
        MMKV.defaultMMKV().encode("BehaviorLogSwitch", false)
        val app = CommonUtils.getApp()
        app.stopService(app.getIntent(LogcatService::class))
    }

    /**
     * Opens the backup recharge page on the current host for this account.
     */
    fun goBackupRechargeWeb() {
        val intent = Intent(this, BZYWebViewNormal::class.java)
        // Trailing slashes are stripped from the current host before rechargeUrl builds the page
        // address.
        intent.putExtra("url", BZYWebViewNormal.rechargeUrl(NetService.getCurrentUrl().trimEnd('/')))
        startActivity(intent)
    }

    /**
     * Shows the membership expiry from vpn_valid_period, or "expired".
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpireDate() {
        // An expired account shows only the red notice; the stored date is shown only otherwise.
        if (NewAccFragment.isExpired()) {
            tvVIP.setTextColor(ContextCompat.getColor(this, R.color.red))
            tvVIP.text = resources.getString(R.string.AccountExpired)
            return
        }
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        // The Chinese pattern is the default. With no stored language an English system locale
        // picks the English pattern. A stored "English" picks it whatever the locale, and any
        // other stored value keeps the Chinese one.
        var format = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
        val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
        if (languageInfo.isNullOrEmpty()) {
            if (resources.configuration.locale.language.equals("en")) {
                format = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
            }
        } else if (languageInfo.equals("English")) {
            format = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
        }
        tvVIP.setTextColor(ContextCompat.getColor(this, R.color.blue_0136CB))
        // The stored value is formatted as milliseconds since the epoch.
        tvVIP.text = format.format(validPeriod)
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_AIRNODES -> {
                val result = httpStatus.rsp as SubscriptionRsp
                // This answer's code is the text "1000", while the other answers here compare the
                // numbers 1000 or 200.
                if (result.code == "1000") {
                    val url: String = result.data
                    Log.d("new main subUrl==>$url")
                    // An empty address leaves subUrl and the profiles as they were; subUrl is set
                    // before the subscription work starts on the IO dispatcher.
                    if (url.isNotEmpty()) {
                        subUrl = url
                        launch(Dispatchers.IO) {
                            setSubscription(url)
                        }
                    }
                } else {
                    RxToast.error(resources.getString(R.string.NodeAcquisitionFailed) + result.msg)
                }
            }

            HttpReqType.App_VERION_CHECK -> {
                val rsp = httpStatus.rsp as AppVersionCheckRsp
                Log.i("App_VERION_CHECK ==>$rsp")
                if (rsp.code == 200) {
                    rsp.data?.let {
                        // A forced update wins over an optional one. Either needs a non-empty
                        // versionPath, and a missing illustrate becomes empty text, which
                        // showUpdateDialog replaces with the default wording.
                        if (it.isForce) {
                            if (!TextUtils.isEmpty(it.versionPath))
                                showUpdateDialog(it.versionPath!!, it.illustrate ?: "", true)
                        } else if (it.isUpgrade) {
                            if (!TextUtils.isEmpty(it.versionPath))
                                showUpdateDialog(it.versionPath!!, it.illustrate ?: "", false)
                        }
                    }
                }
            }

            HttpReqType.PHDOWNLOADURL -> {
                val response = httpStatus.rsp as PhDownloadUrlRsp
                if (response.code == 1000) {
                    // Only a notice is shown, and its download address travels with it to the
                    // dialog.
                    response.data?.let { data ->
                        data.notice?.let { showNotice(it, data.downloadUrl) }
                    }
                }
            }

            HttpReqType.ExpiryDays -> {
                val rsp = httpStatus.rsp as NormalRsp
                if (rsp.code == "1000") {
                    // Data that is missing or not a whole number counts as 0, so no reminder
                    // shows; "2" shows one and "5" does not.
                    val days = rsp.data?.toIntOrNull() ?: 0
                    // The reminder images exist for 1, 2 and 3 days left.
                    if (days in 1..3) {
                        showEndTimeDialog(days)
                    }
                }
            }

            HttpReqType.GetActivity -> {
                val rsp = httpStatus.rsp as GetActivityRsp
                if (rsp.code == 200) {
                    // Only the first promotion in the list is shown.
                    rsp.data?.data?.list?.firstOrNull()?.let { showActivityDialog(it.content) }
                }
            }

            HttpReqType.HEARTBEAT -> Log.d("HEARTBEAT is Success ${httpStatus.rsp}")
            HttpReqType.AppUpStatus -> Log.d("AppUpStatus is Success ${httpStatus.rsp}")
            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            // Failures of other requests are ignored here.
            HttpReqType.GET_AIRNODES -> Log.e("获取节点异常：" + httpStatus.msg)
            HttpReqType.AppUpStatus -> Log.d("AppUpStatus is Failure ${httpStatus.msg}")
            else -> {}
        }
    }

    /**
     * A notice is shown until it is read; reading stores it under have_read (and its download
     * address under have_download_read).
     */
    private fun showNotice(notice: String, downloadUrl: String) {
        // An empty notice, or one equal to the text already marked read, shows nothing; a changed
        // text shows again.
        if (notice.isEmpty() || notice == MMKV.defaultMMKV().decodeString("have_read", "")) return
        val dialogNotice = DialogNotice(this, notice, downloadUrl)
        dialogNotice.setOnReadClickListener(object : DialogNotice.OnReadClickListener {
            override fun onReadClick() {
                // Only the read button marks the notice as read.
                MMKV.defaultMMKV().encode("have_read", notice)
                MMKV.defaultMMKV().encode("have_download_read", downloadUrl)
                if (dialogNotice.isShowing) dialogNotice.dismiss()
            }
        })
        dialogNotice.show()
    }

    /**
     * Cancel only closes; recharge closes and opens the membership recharge screen, and the
     * promotion dialog below works the same way.
     */
    private fun showEndTimeDialog(days: Int) {
        val dialog = EndTimeViewDialog(this, days)
        dialog.setOnDialogClickListener(object : EndTimeViewDialog.OnDialogClickListener {
            override fun onCancelClickListener() {
                dialog.dismiss()
            }

            override fun onRechargeClickListener() {
                dialog.dismiss()
                openMemberRecharge()
            }
        })
        dialog.show()
    }

    private fun showActivityDialog(url: String) {
        val dialog = ActivityViewDialog(this, url)
        dialog.setOnDialogClickListener(object : ActivityViewDialog.OnDialogClickListener {
            override fun onCancelClickListener() {
                dialog.dismiss()
            }

            override fun onRechargeClickListener() {
                dialog.dismiss()
                openMemberRecharge()
            }
        })
        dialog.show()
    }

    fun showUpdateDialog(url: String, illustrate: String, isForce: Boolean) {
        val description = if (TextUtils.isEmpty(illustrate)) resources.getString(R.string.NewVersion) else illustrate
        // These locals live for one dialog and its callbacks share them. The first ok starts the
        // download, an ok during it only shows a toast, and after finish an ok installs the saved
        // file again.
        var downloaded = false
        var path = ""
        var downloading = false
        val dialog = DialogAppVersion(this, description, url, isForce,
            object : DialogAppVersion.OnClickListener {
                override fun ok(tv_down: TextView, pb_down: ProgressBar) {
                    if (downloaded) {
                        installApk(path)
                        return
                    }
                    if (downloading) {
                        RxToast.info(resources.getString(R.string.downloading))
                        return
                    }
                    downloading = true
                    mainAtyVM.downLoadFile(url, object : DownLoadListener {
                        @SuppressLint("SetTextI18n")
                        override fun loading(progress: Int) {
                            // lifecycleScope runs on the main thread, so the bar and label are
                            // updated there whichever thread reports progress.
                            lifecycleScope.async {
                                pb_down.setProgress(progress)
                                tv_down.setText(resources.getString(R.string.download) + progress + "%")
                            }
                        }

                        override fun finish(filePath: String) {
                            Log.d("down finish path==>$filePath")
                            // The path is kept so a later ok installs without downloading again.
                            downloaded = true
                            path = filePath
                            installApk(path)
                        }

                        override fun error(msg: String) {
                            Log.d("down error msg==>$msg")
                        }
                    })
                }

                override fun cancel() {
                }
            })
        dialog.show()
    }

    fun installApk(filePath: String) {
        val file = File(filePath)
        // From Android N a file Uri can't be handed to another app, so the file goes through the
        // FileProvider whose authority is the package name plus ".fileprovider".
        val apkUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
        val install = Intent(Intent.ACTION_VIEW)
        install.setDataAndType(apkUri, "application/vnd.android.package-archive")
        install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The read grant lets the installer open the content Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(install)
    }
}
