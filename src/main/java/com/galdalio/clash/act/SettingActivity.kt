/*
 * Runs the settings screen: each row opens another screen, switches language, logs out, switches
 * the domain source, re-creates the subscription profile ("initialization"), or starts and uploads
 * behavior-log collection. Requests go through MainAtyVM, and their results come back through the
 * httpSuccess and httpFailure overrides. An upload-parameters reply leads to uploadToOss, and a
 * logout-delete reply leads to logout. State is shared through the default MMKV instance and the
 * static fields of NewMainActivity and NewAccFragment (clashRunning, subUrl, profileBinder,
 * subbed, newUuid). Initialization depends on call order: startNodeTimeout runs before
 * setSubscription, and every path through setSubscription ends in notifyRepairCompleted, which
 * cancels that countdown.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.pelvarel.vpn.common.compat.startForegroundServiceCompat
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.common.util.getIntent
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IProfileManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.levellog.LogcatService
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogSureCancelLogOut
import com.galdalio.clash.vm.MainAtyVM
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * launch is called without a receiver, so the coroutines started here run in the CoroutineScope
 * this class gets from BaseActivity.
 */
class SettingActivity : BaseActivity() {

    private lateinit var llLogout: LinearLayout

    private lateinit var llUpErrorLog: LinearLayout

    private lateinit var llInstallApplication: LinearLayout

    private lateinit var mainAtyVM: MainAtyVM
    /**
     * Created only when the host lookup in showDomainList succeeds; onDestroy dismisses it if it
     * is still on screen.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null
    /**
     * The running countdown from startNodeTimeout; both startNodeTimeout and notifyRepairCompleted
     * cancel it.
     */
    private var nodeTimeoutJob: Job? = null
    /**
     * Reset to 5 at each countdown start and lowered once per second; it reaches 0 just before the
     * timeout toast.
     */
    var nodeTimeoutCount = 5
    private lateinit var llLanguageSwitching: LinearLayout
    private lateinit var tvUpLoad: TextView

    /**
     * initView runs before mainAtyVM is assigned, which works because its click handlers read
     * mainAtyVM only when tapped. The ViewModel must exist before observe so that its HTTP results
     * reach the overrides below.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this, mainAtyVM)
    }

    override fun onDestroy() {
        super.onDestroy()
        dialogDoMainChoose?.let {
            if (it.isShowing) {
                it.dismiss()
                dialogDoMainChoose = null
            }
        }
    }

    /**
     * A missing key decodes to 0, which counts as expired. The stored value is compared with the
     * current time in milliseconds: validPeriod 2000 against now 1500 is valid, and validPeriod
     * 1500 against now 2000 is expired. An exact tie counts as valid.
     */
    private fun isAccountExpired(): Boolean {
        val mmkv = MMKV.defaultMMKV()
        val validPeriod = mmkv.decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod >= nowTime) {
                return false
            }
        }
        return true
    }

    /**
     * Called from the countdown coroutine and from the IO coroutine in onInitClick, so the UI work
     * is posted to the main thread.
     */
    fun notifyFixTimeout() {
        runOnUiThread {
            hideLoading()
            val txtMsg = resources.getString(R.string.FixTimeout)
            RxToast.error(txtMsg)
        }
    }

    /**
     * Cancels the countdown before showing the success toast, so the timeout toast does not appear
     * after a finished repair.
     */
    fun notifyRepairCompleted() {
        nodeTimeoutJob?.cancel()
        runOnUiThread {
            hideLoading()
            val txtMsg = resources.getString(R.string.RepairCompletedInit)
            RxToast.info(txtMsg)
        }
    }

    /**
     * Counts nodeTimeoutCount down from 5 to 0, one step per second, then shows the timeout
     * toast. notifyRepairCompleted cancels this job, so the toast appears only if setSubscription takes
     * longer than about 5 seconds.
     */
    fun startNodeTimeout() {
        nodeTimeoutJob?.cancel()
        nodeTimeoutCount = 5
        nodeTimeoutJob = launch {
            // The count is lowered and logged before each one-second delay, so the logged values
            // are 4, 3, 2, 1, 0, and the timeout fires about 5 s after the start.
            repeat(5) {
                nodeTimeoutCount--
                Log.d("GetNodeTimeOutNum==>$nodeTimeoutCount")
                delay(1000)
            }
            notifyFixTimeout()
        }
    }

    /**
     * logout also removes these three keys, along with the login tokens.
     */
    fun clearNodeSubscription() {
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
    }

    /**
     * Deletes every profile except the one named by Conf.getClashConfName. If an active profile is
     * left, it is re-activated. If not, a new URL profile with that name is created, activated,
     * patched with url and committed. All three exits call notifyRepairCompleted, so the loading
     * dialog always closes and the countdown is cancelled.
     */
    suspend fun setSubscription(url: String, pm: IProfileManager) {
        Log.d("setSub2 2")
        pm.queryAll().forEach {
            if (it.name != Conf.getClashConfName(MainApplication.app)) {
                Log.d("setSub2 delete ==>${it.name}")
                pm.delete(it.uuid)
            }
        }
        // Runs after the deletions, so it can only return the conf-named profile or null.
        val p = pm.queryActive()

        Log.d("setSub2 4")
        if (p != null) {
            Log.d("new main actname==>${p.name}")
            pm.setActive(p)
            // newUuid and subbed are static fields on NewMainActivity; other screens read the
            // result of the repair there.
            NewMainActivity.newUuid = p.uuid.toString()
            NewMainActivity.subbed = true
            Log.d("setSub2 setActive end")
            notifyRepairCompleted()
            return
        }

        val r = pm.create(
            Profile.Type.Url,
            Conf.getClashConfName(MainApplication.app)
        )
        // A 500 ms pause comes before the lookup. If the new uuid still resolves to null, the
        // method reports completion without activating anything.
        delay(500)
        val p2 = pm.queryByUUID(r)
        if (p2 == null) {
            notifyRepairCompleted()
            return
        }
        pm.setActive(p2)
        // 1000 * 60 * 30L is 1,800,000 ms (30 minutes); the L suffix keeps the product a Long.
        pm.patch(p2.uuid, p2.name, url, 1000 * 60 * 30L)
        // The commit callback receives each FetchStatus update and hands it to logFetchStatus,
        // which only writes it to the log.
        pm.commit(p2.uuid) {
            logFetchStatus(
                it
            )
        }
        NewMainActivity.newUuid = p2.uuid.toString()
        NewMainActivity.subbed = true
        notifyRepairCompleted()
    }

    @RequiresApi(Build.VERSION_CODES.P)
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType == HttpReqType.UploadParameters) {
            val data = httpStatus.rsp as UploadParamData
            // Code 1000 means the upload credentials arrived. Any other code only hides the
            // loading dialog.
            if (data.code == 1000) {
                // The same path that initView checks: filesDir/applogs/<process name>.log.
                val folder = File(filesDir, "applogs")
                val logFile = File(folder, Application.getProcessName() + ".log")
                val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                // The object key becomes app/errlog/wf/<username>/<username>_<time>.txt. The kk
                // pattern prints hours 1–24, so half past midnight plus 15 s prints its time part
                // as 243015.
                val time = SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault()).format(Date())
                val filename = ("${username}_$time.txt")
                if (logFile.exists()) {
                    uploadToOss(data.data!!, logFile.path, "app/errlog/wf/$username/${filename}")
                }
            } else {
                hideLoading()
            }
        } else if (httpStatus.reqType == HttpReqType.LogOutDel) {
            val rsp = httpStatus.rsp as AppVersionCheckRsp
            // Only code 200 triggers logout; any other code is ignored and the screen stays open.
            when (rsp.code) {
                200 -> {
                    Log.d("back  data::${httpStatus.rsp}")
                    logout()
                    finish()
                }
            }
        }
    }

    /**
     * Builds STS credentials from the server response. filePath is the local file path and dirStr is the
     * object key. The request is asynchronous, so its callbacks arrive off the UI thread.
     */
    fun uploadToOss(data: ParamData, filePath: String, dirStr: String) {
        // Each credential is read with a safe call, so a missing credentials object hands nulls to
        // the provider.
        val accessKeyId = data.credentials?.accessKeyId
        val accessKeySecret = data.credentials?.accessKeySecret
        val securityToken = data.credentials?.securityToken
        val ossCredentialProvider =
            OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
        val endpoint = "oss-cn-hongkong.aliyuncs.com"
        val oss = OSSClient(applicationContext, endpoint, ossCredentialProvider)
        android.util.Log.i("uploadForAliOss", "filePath::::$filePath dirStr:::$dirStr ")
        // The arguments are the bucket name, the object key dirStr, and the local file to read.
        val put = PutObjectRequest("galdalio", dirStr, filePath)
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
            Log.i("progressCallback==>  currentSize: $currentSize totalSize: $totalSize")
        }

        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                Log.i("PutObjectRequest result.statusCode: ${result.statusCode}")
                // The local log is deleted only after a 200 status, so after a failed upload the
                // file stays on disk and the next tap uploads it again. BehaviorLogSwitch is
                // turned off here as well.
                if (result.statusCode == 200) {
                    runOnUiThread {
                        hideLoading()
                        val deleteFile = DataUtils.deleteFile(filePath)
                        Log.i("PutObjectRequest deleteFile $deleteFile")
                        AppLog.i("LogcatService", "删除删除成功deleteFile::$deleteFile")
                        MMKV.defaultMMKV().encode("BehaviorLogSwitch", false)
                        val txtMsg = resources.getString(R.string.BehaviorLogSuccessfully)
                        RxToast.info(txtMsg)
                    }
                } else {
                    hideLoading()
                }
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // Failure callbacks arrive off the main thread, so the loading dialog and the
                // toast are handled inside runOnUiThread.
                runOnUiThread {
                    hideLoading()
                    val txtMsg = resources.getString(R.string.BehaviorLogError)
                    RxToast.error(txtMsg)
                }
                clientException?.printStackTrace()
                // 服务异常
                if (serviceException != null) {
                    android.util.Log.e("ErrorCode", serviceException.errorCode)
                    android.util.Log.e("RequestId", serviceException.requestId)
                    android.util.Log.e("HostId", serviceException.hostId)
                    android.util.Log.e("RawMessage", serviceException.rawMessage)
                }
            }
        })
    }

    /**
     * Any failed request hides the loading dialog, including the upload-parameters and
     * logout-delete requests.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        hideLoading()
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
    }

    /**
     * Binds each settings row to its handler and sets the upload label.
     */
    private fun initView() {
        llLogout = findViewById(R.id.llLogout)
        findViewById<AppCompatImageView>(R.id.aiBack).setOnClickListener { onBackClick() }
        findViewById<View>(R.id.ll_change_psw).setOnClickListener { openChangePassword() }
        findViewById<View>(R.id.ll_yszc).setOnClickListener { openPrivacyAgreement() }
        findViewById<View>(R.id.ll_fwtk).setOnClickListener { openUserAgreement() }
        findViewById<View>(R.id.llSourceSwitching).setOnClickListener { onSourceSwitchClick() }
        findViewById<View>(R.id.ll_chushihua).setOnClickListener { onInitClick() }
        llUpErrorLog = findViewById(R.id.llUpErrorLog)
        tvUpLoad = findViewById(R.id.tvUpLoad)
        // Whether the log file exists decides the label: the upload label when collected logs are
        // present, the start-collecting label otherwise. onUploadLogClick receives this same File
        // and uses the same test.
        val folder = File(filesDir, "applogs")
        val logFile = File(folder, Application.getProcessName() + ".log")
        if (logFile.exists()) {
            tvUpLoad.text = "上传采集行为日志"
        } else {
            tvUpLoad.text = "开始采集行为日志"
        }
        llUpErrorLog.setOnClickListener { onUploadLogClick(logFile) }
        llInstallApplication = findViewById(R.id.llInstallApplication)
        llInstallApplication.setOnClickListener { openInstallApplication() }
        llLanguageSwitching = findViewById(R.id.llLanguageSwitching)
        llLanguageSwitching.setOnClickListener { onLanguageSwitchClick() }
        // A fixed version string is appended to the localized prefix.
        findViewById<TextView>(R.id.tvVersion).text =
            resources.getString(R.string.edition) + "1.0.6.0.release.5055"
        llLogout.setOnClickListener { onLogoutClick() }
    }

    private fun onBackClick() {
        finish()
    }

    private fun openChangePassword() {
        val intent = Intent(this@SettingActivity, ChangePwdActivity::class.java)
        startActivity(intent)
    }

    /**
     * Builds three entries with ids 1 (simplified Chinese), 2 (traditional Chinese, HK) and 3
     * (English), marking the current one with isChoose. With no saved choice, the current language
     * comes from the system locale: "en" gives English, "zh" with "HK" gives traditional, and
     * anything else, such as zh_TW, gives simplified. A saved value that is not one of the three
     * keys written by updateActivity leaves the list empty.
     */
    private fun onLanguageSwitchClick() {
        val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
        val languageList = mutableListOf<LanguageInfoEntity>()
        if (languageInfo.isNullOrEmpty()) {
            val config: Configuration = resources.configuration
            val language = config.locale.language //获取当前设置页的语言
            val country = config.locale.country //获取当前设置页的地区
            if (language == "en") {
                val info1 = LanguageInfoEntity(1, "中文简体", "Chinese CN", false)
                val info2 = LanguageInfoEntity(2, "中文繁体", "Traditional Chinese(Hong Kong)", false)
                val info3 = LanguageInfoEntity(3, "English", "Current language", true)
                languageList.add(info1)
                languageList.add(info2)
                languageList.add(info3)
            } else if (language == "zh" && country == "HK") {
                val info1 = LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                val info2 = LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                val info3 = LanguageInfoEntity(3, "English", "英语", false)
                languageList.add(info1)
                languageList.add(info2)
                languageList.add(info3)
            } else {
                val info1 = LanguageInfoEntity(1, "中文简体", "当前语言", true)
                val info2 = LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                val info3 = LanguageInfoEntity(3, "English", "英文", false)
                languageList.add(info1)
                languageList.add(info2)
                languageList.add(info3)
            }
        } else {
            when (languageInfo) {
                "Chinese-CN" -> {
                    val info1 = LanguageInfoEntity(1, "中文简体", "当前语言", true)
                    val info2 = LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                    val info3 = LanguageInfoEntity(3, "English", "英文", false)
                    languageList.add(info1)
                    languageList.add(info2)
                    languageList.add(info3)
                }

                "Chinese-HK" -> {
                    val info1 = LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                    val info2 = LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                    val info3 = LanguageInfoEntity(3, "English", "英语", false)
                    languageList.add(info1)
                    languageList.add(info2)
                    languageList.add(info3)
                }

                "English" -> {
                    val info1 = LanguageInfoEntity(1, "中文简体", "Chinese-CN", false)
                    val info2 = LanguageInfoEntity(
                        2,
                        "中文繁体",
                        "Traditional Chinese(Hong Kong)",
                        false
                    )
                    val info3 = LanguageInfoEntity(3, "English", "Current language", true)
                    languageList.add(info1)
                    languageList.add(info2)
                    languageList.add(info3)
                }
            }
        }
        showLanguageSheet(languageList)
    }

    @SuppressLint("InflateParams")
    fun showLanguageSheet(data: MutableList<LanguageInfoEntity>) {
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val view = View.inflate(this, R.layout.language_switching_layout, null)
        dialog.setContentView(view)
        dialog.show()
        view.findViewById<View>(R.id.IVClose).setOnClickListener { dialog.dismiss() }
        // Looked up on the dialog after setContentView and show, so the RecyclerView from the
        // inflated layout is found.
        val rvLanguage = dialog.findViewById<RecyclerView>(R.id.RvLanguage)!!
        rvLanguage.layoutManager = LinearLayoutManager(this)
        val languageAdapter = LanguageAdapter()
        languageAdapter.notifyAdapter(data, this)
        rvLanguage.adapter = languageAdapter
        val configuration: Configuration = resources.configuration
        languageAdapter.setListener(object : LanguageAdapter.onItemClickListener {
            override fun onItemClick(languageInfoList: List<LanguageInfoEntity>, position: Int) {
                val languageItem = languageInfoList[position]
                if (!languageItem.isChoose) {
                    when (languageItem.id) {
                        1 -> {
                            languageItem.isChoose = true
                            // The locale is set on the current configuration here; updateActivity
                            // then sets it again and applies it with updateConfiguration.
                            configuration.apply {
                                locale = Locale.CHINA
                                updateActivity("Chinese-CN", Locale.CHINA)
                                Toast.makeText(
                                    this@SettingActivity,
                                    "切换为简体中文！",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        2 -> {
                            languageItem.isChoose = true
                            configuration.apply {
                                locale = Locale("zh", "HK")
                                updateActivity("Chinese-HK", Locale("zh", "HK"))
                                Toast.makeText(
                                    this@SettingActivity,
                                    "切換爲中文繁體！",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        3 -> {
                            languageItem.isChoose = true
                            configuration.apply {
                                locale = Locale.ENGLISH
                                updateActivity("English", Locale.ENGLISH)
                                Toast.makeText(
                                    this@SettingActivity,
                                    "Switch to English！",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                }
                // Runs for every tap, whether or not the language changed.
                dialog.dismiss()
            }
        })
    }

    /**
     * Stores the key that onLanguageSwitchClick reads on its next run, applies the locale to this
     * Resources object, then starts SplashActivity. NEW_TASK plus CLEAR_TASK removes the existing
     * back stack, so every screen is rebuilt in the new language.
     */
    fun updateActivity(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode("languageInfo", language)
        val dm: DisplayMetrics = resources.displayMetrics
        val config: Configuration = resources.configuration
        config.locale = locale //设置想要转换的语言
        resources.updateConfiguration(config, dm)
        val intent = Intent(this, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Agreeing only sends the logout-delete request; the local logout runs later in httpSuccess,
     * and only if the server answers with code 200.
     */
    private fun onLogoutClick() {
        val out = DialogSureCancelLogOut(this)
        out.showDialog(this)
        out.setOnDialogClickListener(object : DialogSureCancelLogOut.ActivityLinkListener {
            override fun onAgreeClickListener() {
                mainAtyVM.getLogoutDel()
                out.cancel()
            }

            override fun onDisagreeClickListener() {
                out.cancel()
            }
        })
    }

    /**
     * Clears the stored tokens and node and subscription keys, and stops the upload timer and log
     * of any running NewMainActivity. It stops the clash service if NewAccFragment reports it
     * running, stops the heartbeat, marks the user unsubscribed and deletes every profile. It then
     * opens LoginActivity in a cleared task.
     */
    private fun logout() {
        AppLog.i("SettingActivity", "点击退出")
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        NewMainActivity.running?.stopUploadTimer()
        NewMainActivity.running?.finishLog()
        if (NewAccFragment.clashRunning) {
            stopClashService(this)
            NewAccFragment.clashRunning = false
        }
        mainAtyVM.stopHeartBeat()
        NewMainActivity.subbed = false
        // Fire-and-forget: the deletion runs on GlobalScope, so it continues after this activity
        // finishes.
        cleanProfiles()
        val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Unlike setSubscription, this also deletes the conf-named profile. A null binder makes it a
     * logged no-op.
     */
    private fun cleanProfiles() {
        Log.d("cleanProfile start")
        GlobalScope.launch(Dispatchers.IO) {
            val pl = NewMainActivity.profileBinder
            if (pl == null) {
                Log.d("profileBinder is null")
                return@launch
            }
            pl.queryAll().forEach {
                Log.d("cleanProfile go delete name==>${it.name}, uuid==>${it.uuid}")
                pl.delete(it.uuid)
            }
        }
    }

    private fun openPrivacyAgreement() {
        val intent = Intent(this@SettingActivity, AgreementAndPrivacyActivity::class.java)
        intent.putExtra("agreement", "privacy_agreement")
        startActivity(intent)
    }

    private fun openUserAgreement() {
        val intent = Intent(this@SettingActivity, AgreementAndPrivacyActivity::class.java)
        intent.putExtra("agreement", "user_agreement")
        startActivity(intent)
    }

    private fun onSourceSwitchClick() {
        android.util.Log.i("SourceSwitching", "clashRunning::${NewAccFragment.clashRunning}")
        // Switching is refused while the clash service is running.
        if (NewAccFragment.clashRunning) {
            val txtMsg = getString(R.string.SwitchingSource)
            RxToast.info(txtMsg)
        } else {
            val txtMsg = getString(R.string.Switching)
            RxToast.info(txtMsg)
            showDomainList()
        }

    }

    /**
     * SplashHelper resolves a host with fallback. Its callback is moved onto the main dispatcher
     * through MainScope().launch before any dialog is built. The dialog appears only on success;
     * on failure nothing is shown. The try/catch covers only the synchronous setup, not the code
     * inside the launched coroutine.
     */
    fun showDomainList() {
        try {
            val splashHelper = SplashHelper(mainAtyVM)
            splashHelper.getHostWithFallback { isSuccess: Boolean ->
                MainScope().launch {
                    if (isSuccess) {
                        dialogDoMainChoose = DialogDoMainChoose(this@SettingActivity)
                        dialogDoMainChoose?.let {
                            it.setOnTryButtonListener(object :
                                DialogDoMainChoose.OnTryButtonListener {
                                override fun cancel() {
                                    dialogDoMainChoose?.dismiss()
                                }

                                // Removes the subscription URL and the switch-finish flag, then
                                // restarts the whole process with ProcessPhoenix. The next start
                                // therefore lacks both keys.
                                override fun tryButton() {
                                    MMKV.defaultMMKV()
                                        .removeValueForKey("PROFILE_SUB_URL")
                                    MMKV.defaultMMKV()
                                        .removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                                    ProcessPhoenix.triggerRebirth(this@SettingActivity)
                                    dialogDoMainChoose?.dismiss()
                                }

                            })
                            it.show()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The guards run in order: expired account, running clash service, then an empty subscription
     * URL. clearNodeSubscription runs before the URL check, so the node keys are cleared even when
     * the method stops there.
     */
    private fun onInitClick() {
        if (isAccountExpired()) {
            val txtMsg = resources.getString(R.string.AccountExpired)
            RxToast.info(txtMsg)
            return
        }
        if (NewAccFragment.clashRunning) {
            RxToast.info("请关闭加速后在进行初始化操作")
            return
        }
        clearNodeSubscription()
        if (TextUtils.isEmpty(NewMainActivity.subUrl)) {
            val txtMsg = resources.getString(R.string.tooFast)
            RxToast.success(txtMsg)
            return
        }
        val txtLoading = resources.getString(R.string.UnderRepair)
        showLoading(txtLoading, this)
        // All profiles are deleted on the IO dispatcher. After a 1 s pause the countdown starts
        // just before setSubscription, so the timeout covers only the re-subscribe step.
        launch(Dispatchers.IO) {
            // Without a profile binder, the timeout path hides the loading dialog and shows the
            // timeout toast.
            val pm = NewMainActivity.profileBinder ?: return@launch notifyFixTimeout()
            pm.queryAll().forEach {
                Log.d("setting profile delete ==>${it.name}")
                pm.delete(it.uuid)
            }
            delay(1000)
            NewMainActivity.subUrl?.let {
                if (it.isNotEmpty()) {
                    startNodeTimeout()
                    setSubscription(it, pm)
                }
            }
        }
    }

    /**
     * checkVPN runs first on every tap. With no log file, a confirmation dialog starts
     * LogcatService as a foreground service. With a log file, the tap is refused while clash runs
     * in global mode. Otherwise it requests upload credentials, turns collection off and stops the
     * service; the upload itself continues in httpSuccess once the credentials arrive.
     */
    private fun onUploadLogClick(logFile: File) {
        AppLog.i("LogcatService", "点击日志上传按钮===>")
        checkVPN()
        if (!logFile.exists()) {
            val dialog = MaterialDialog(this).apply {
                cancelable(true)
                cornerRadius(res = R.dimen.dp_15)
                customView(
                    R.layout.logsings_dialog_layout,
                    null,
                    false,
                    noVerticalPadding = true,
                    horizontalPadding = false
                )
            }
            dialog.findViewById<TextView>(R.id.tvSure).setOnClickListener {
                tvUpLoad.text = "上传采集行为日志"
                startForegroundServiceCompat(this, getIntent(LogcatService::class))
                dialog.dismiss()
            }
            dialog.show()
        } else {
            // A missing key counts as not global.
            val isGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
            if (NewAccFragment.clashRunning && isGlobal) {
                val txtMsg = getString(R.string.CholseGloade)
                RxToast.info(txtMsg)
            } else {
                val txtLoading = resources.getString(R.string.UploadingInProgress)
                showLoading(txtLoading, this)
                mainAtyVM.getUploadParameters()
                tvUpLoad.text = "开始采集行为日志"
                MMKV.defaultMMKV().encode("BehaviorLogSwitch", false)
                stopService(getIntent(LogcatService::class))
            }

        }
    }

    /**
     * Only runs while BehaviorLogSwitch is on. On the IO dispatcher it writes the VPN state and
     * the reachability of two external sites to AppLog; the results are only logged and not
     * returned.
     */
    fun checkVPN() {
        val behaviorLoad = MMKV.defaultMMKV().decodeBool("BehaviorLogSwitch", false)
        if (behaviorLoad) {
            launch(Dispatchers.IO) {
                val isOnTap = Utils.isVpnActive(this@SettingActivity)
                AppLog.i("NewMainActivity", "VPN是否打开::$isOnTap")
                val check = Utils.checkHttpOk("https://www.youtube.com")
                AppLog.i("NewMainActivity", "校验访问https://www.youtube.com::$check")
                val checkH = Utils.checkHttpOk("https://www.google.com")
                AppLog.i("NewMainActivity", "校验访问https://www.google.com::$checkH")
            }
        }
    }

    private fun openInstallApplication() {
        val intent = Intent(this@SettingActivity, InstallApplicationActivity::class.java)
        startActivity(intent)
    }

    companion object {
        /**
         * Serializes status.args with Gson and logs the JSON together with the progress value.
         */
        private fun logFetchStatus(status: FetchStatus) {
            val json = Gson().toJson(status.args)
            android.util.Log.d(
                Conf.TAG,
                "new updateStatus: $json, pro==>${status.progress}"
            )
        }
    }
}
