/*
 * Builds and drives the settings screen. init inflates the layout, then bindViews stores the views
 * and wires a click handler on each row, and bindTexts fills in the localized labels. User state
 * such as the username, expiry time, language choice, tokens and node keys is read from and
 * cleared in the default MMKV store. Requests go through a fragment-scoped MainAtyVM, and the
 * overridden httpSuccess and httpFailure handlers react to each request type: a sign-in leads to a
 * login check, a newer expiry leads to node retrieval, a node URL leads to profile setup, and
 * upload parameters lead to an OSS upload of one crash log. Repair and host fallback share one
 * loading dialog and a countdown job, and onDestroy cancels both of these jobs.
 */
package com.galdalio.clash.fragment.setting

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IProfileManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.AgreementAndPrivacyActivity
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.LossPreventionActivity
import com.galdalio.clash.act.ShareActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.SplashHelper
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewKeFu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope itself, so every bare launch in this class runs on coroutineContext,
 * which is the IO dispatcher with a Job owned by this instance, unless a dispatcher is passed
 * explicitly.
 */
class SettingFragment : BaseFragment(), CoroutineScope {

    /**
     * Countdown started by startNodeTimeoutCountdown. Each new start replaces it, and both
     * cancelRepairAndNotify and onDestroy cancel it.
     */
    private var timeoutJob: Job? = null
    /**
     * Coroutine of the latest repair run. A second repair tap overwrites the reference without
     * cancelling the earlier run, and onDestroy cancels only the run still referenced here.
     */
    private var repairJob: Job? = null

    //更改 用户身份视图
    private lateinit var userIdentity: TextView

    //用户Id号
    private lateinit var userIdentityNumber: TextView

    //复制
    private lateinit var userIdentityNumberCopy: TextView

    //顶部菜单栏
    private lateinit var clTopUp: ConstraintLayout //充值优惠
    private lateinit var clNotice: ConstraintLayout //公告
    private lateinit var clTermsService: ConstraintLayout //服务条款
    private lateinit var clPrivacyPolicy: ConstraintLayout //隐私政策
    private lateinit var clShare: ConstraintLayout //分享时长
    private lateinit var clCustomerService: ConstraintLayout //在线客服
    private lateinit var clPreventLoss: ConstraintLayout //防止丢失
    private lateinit var clExit: ConstraintLayout //退出登录
    private lateinit var clChangePsw: ConstraintLayout  //修改密码
    private lateinit var initializationRepair: ConstraintLayout  //初始化修复
    private lateinit var clUploadErrorLog: ConstraintLayout
    private lateinit var clSubApplicationProxy: ConstraintLayout
    private lateinit var clApplicationLanguage: ConstraintLayout
    private lateinit var clTelegraph: ConstraintLayout
    private lateinit var clFire: ConstraintLayout

    //过期时间
    private lateinit var expirationTime: TextView

    //VIP签到
    private lateinit var tvSignIn: TextView

    //退出登录缩写
    private lateinit var tvExitLog: TextView

    //版本
    private lateinit var tvVersion: TextView

    //浮动加载视图
    private var loadingDialog: RxDialogShapeLoading? = null

    /**
     * Assigned in onActivityCreated. Every click handler that calls the view model relies on that
     * having already run.
     */
    private lateinit var mainAtyVM: MainAtyVM

    /**
     * Created once per fragment instance. This class never cancels the parent Job; onDestroy
     * cancels only its children repairJob and timeoutJob.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + Job()

    //页面列表，用于查找HomeFragment
    val list = ArrayList<Fragment>()

    /**
     * Seconds left in the countdown. It is reset to 5 on each start and drops by one per loop
     * pass, so it reaches 0 on the fifth pass.
     */
    var nodeTimeoutCount = 5
    var dialogDoMainChoose: DialogDoMainChoose? = null

    /**
     * 检测VPN是否已经过期
     */
    private fun isVpnPeriodExpired(): Boolean {
        // The expiry is stored as epoch milliseconds. decodeLong yields 0 for a missing key, and 0
        // fails the positive check, so the account is reported as expired.
        val vpnValidPeriod =
            MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (vpnValidPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>${vpnValidPeriod}, nowTime==>$nowTime")
            // Equality still counts as valid: with a stored value of 1000 and a current time of
            // 1000 this returns false.
            if (vpnValidPeriod >= nowTime) {
                return false
            }
        }
        // Reached for a stored value that is zero, negative or already in the past.
        return true
    }

    /**
     * 请求存储权限后上传错误日志
     */
    private fun requestLogPermissionAndUpload() {
        // Requests the all-files permission and the storage group in one call. The upload only
        // goes ahead when onGranted reports that every permission was granted.
        XXPermissions.with(this)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .permission(Permission.Group.STORAGE)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    // A partial grant returns before the loading dialog is shown, so there is
                    // nothing to hide.
                    if (!all) {
                        return
                    }
                    this@SettingFragment.showLoading(
                        this@SettingFragment.resources.getString(R.string.UploadingInProgress),
                        this@SettingFragment.requireActivity()
                    )
                    // Crash logs live in the app-specific external files folder named CrashLog.
                    // getExternalFilesDir returns null when shared storage is not available.
                    val crashLogPath = requireActivity().getExternalFilesDir("CrashLog")?.path
                    if (crashLogPath == null) {
                        this@SettingFragment.hideLoading()
                        RxToast.error(
                            this@SettingFragment.resources.getString(R.string.ReadPermissionsDenied)
                        )
                    } else {
                        val allFilePath = DataUtils.getAllFilePath(crashLogPath)
                        if (allFilePath.isNotEmpty()) {
                            // The loading dialog stays visible. It is hidden later by the
                            // UploadParameters branches of httpSuccess and httpFailure, or by the
                            // OSS upload callbacks.
                            mainAtyVM.getUploadParameters()
                        } else {
                            this@SettingFragment.hideLoading()
                            RxToast.info(this@SettingFragment.resources.getString(R.string.NoErrorLogs))
                        }
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    // never is true for a permanent denial, so the system permission page is
                    // opened instead of asking again.
                    if (never) {
                        RxToast.error(this@SettingFragment.resources.getString(R.string.ReadPermissionsDenied))
                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
                        XXPermissions.startPermissionActivity(
                            this@SettingFragment.requireActivity(),
                            permissions
                        )
                        // hideLoading first checks isShowing, so calling it on this path, where no
                        // dialog was shown, has no effect.
                        this@SettingFragment.hideLoading()
                    } else {
                        RxToast.error(this@SettingFragment.resources.getString(R.string.ReadPermissionsDenied))
                        this@SettingFragment.hideLoading()
                    }
                }
            })
    }

    /**
     * 清理节点缓存
     */
    private fun clearNodeCache() {
        // Removes the chosen node name, the stored node list and the saved subscription link, so
        // the next node load starts with no cached choice. cleanUserInfo removes the same three
        // keys.
        MMKV.defaultMMKV()
            .removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV()
            .removeValueForKey("NODE_All_ITEM_NAME_KEY")
        //去除上次保存的订阅链接
        MMKV.defaultMMKV()
            .removeValueForKey("PROFILE_SUB_URL")
    }

    private fun resetNodeState() {
        // Runs on this fragment's own scope and is not awaited. cleanUserInfo therefore goes on to
        // start LoginActivity while the profiles are still being deleted. When profileBinder is
        // null, nothing is deleted.
        launch(Dispatchers.IO) {
            //退出登录时删除所有配置文件
            UIMainActivity.profileBinder?.let { pm ->
                pm.queryAll().forEach {
                    // Deletes every profile returned by queryAll by its uuid, whatever its name.
                    // setSubscription, by contrast, keeps the profile carrying the configured
                    // name.
                    pm.delete(it.uuid)
                }
            }
        }
    }

    private fun notifyFixTimeout() {
        // Called from IO coroutines, so the dialog and toast work is posted to the UI thread.
        // requireActivity needs the fragment to still be attached.
        requireActivity().runOnUiThread {
            hideLoading()
            RxToast.error(this@SettingFragment.resources.getString(R.string.FixTimeout))
        }
    }

    private fun cancelRepairAndNotify() {
        // Cancels the pending countdown before the completion toast, so the countdown cannot show
        // a timeout toast afterwards for the same repair.
        timeoutJob?.cancel()
        requireActivity().runOnUiThread {
            hideLoading()
            RxToast.info(this@SettingFragment.resources.getString(R.string.RepairCompletedInit))
        }
    }

    /**
     * 打开充值页面
     */

    private fun openRechargeWeb() {
        // Casts the host to UIMainActivity. A null activity, such as after detaching, skips the
        // call entirely.
        if (activity != null) (activity as UIMainActivity).goBackupRechargeWeb()
    }

    /**
     * 赋值文本
     */
    private fun bindTexts(root: View) {

        // Must run after bindViews, because userIdentityNumberCopy, tvSignIn, tvExitLog and
        // tvVersion are lateinit fields assigned there. Reading them earlier would throw.
        this.userIdentityNumberCopy.text = this@SettingFragment.requireActivity()
            .resources.getString(R.string.copy)

        // The other labels are looked up by id on the given root instead of being kept in fields,
        // since they are only written this once.
        root.findViewById<TextView>(R.id.expirationTimeStr).text =
            requireActivity().resources.getString(R.string.expire_date)
        root.findViewById<TextView>(R.id.tvVip).text =
            requireActivity().resources.getString(R.string.vip_recharge)
        root.findViewById<TextView>(R.id.tvVipStr).text =
            requireActivity().resources.getString(R.string.RechargeDiscount)
        root.findViewById<TextView>(R.id.tvNotice).text =
            requireActivity().resources.getString(R.string.notice)
        root.findViewById<TextView>(R.id.tvNoticeStr).text =
            requireActivity().resources.getString(R.string.newNotice)
        root.findViewById<TextView>(R.id.tvChangePsw).text =
            requireActivity().resources.getString(R.string.change_password)
        root.findViewById<TextView>(R.id.tvChangePswStr).text =
            requireActivity().resources.getString(R.string.change_password)
        root.findViewById<TextView>(R.id.tvFDS).text =
            requireActivity().resources.getString(R.string.PreventLoss)
        root.findViewById<TextView>(R.id.tvFDSStr).text =
            requireActivity().resources.getString(R.string.PreventLoss)
        root.findViewById<TextView>(R.id.tvShare).text =
            requireActivity().resources.getString(R.string.share)
        root.findViewById<TextView>(R.id.tvShareStr).text =
            requireActivity().resources.getString(R.string.SharingDuration)
        root.findViewById<TextView>(R.id.tvkefu).text =
            requireActivity().resources.getString(R.string.kefu)
        root.findViewById<TextView>(R.id.tvInit).text =
            requireActivity().resources.getString(R.string.InitializationRepair)
        root.findViewById<TextView>(R.id.tvInitStr).text =
            this@SettingFragment.requireActivity().resources.getString(R.string.InitializationRepairStr)
        root.findViewById<TextView>(R.id.tvExit).text =
            requireActivity().resources.getString(R.string.exit)
        root.findViewById<TextView>(R.id.tvExitStr).text =
            requireActivity().resources.getString(R.string.exitTxt)
        root.findViewById<TextView>(R.id.tvTermsService).text =
            requireActivity().resources.getString(R.string.ServiceTerms)
        root.findViewById<TextView>(R.id.tvTermsServiceStr).text =
            requireActivity().resources.getString(R.string.TermsOfService)
        root.findViewById<TextView>(R.id.tvPrivacyPolicy).text =
            requireActivity().resources.getString(R.string.PrivacyPolicy)
        root.findViewById<TextView>(R.id.tvPrivacyPolicyStr).text =
            requireActivity().resources.getString(R.string.PrivacyOfPolicy)
        root.findViewById<TextView>(R.id.tvUploadErrorLog).text =
            requireActivity().resources.getString(R.string.UploadErrorLog)
        root.findViewById<TextView>(R.id.tvUploadErrorLogStr).text =
            requireActivity().resources.getString(R.string.UploadErrorLog)
        root.findViewById<TextView>(R.id.tvSubApplicationProxy).text =
            requireActivity().resources.getString(R.string.source_switch)
        root.findViewById<TextView>(R.id.tvSubApplicationProxyStr).text =
            requireActivity().resources.getString(R.string.source_switch_str)
        root.findViewById<TextView>(R.id.tvLanguageSwitching).text =
            requireActivity().resources.getString(R.string.LanguageSwitching)
        root.findViewById<TextView>(R.id.tvLanguageSwitchingStr).text =
            requireActivity().resources.getString(R.string.LanguageSwitchingStr)
        root.findViewById<TextView>(R.id.tvTelegram).text =
            requireActivity().resources.getString(R.string.telegram)
        root.findViewById<TextView>(R.id.tvTelegramStr).text =
            requireActivity().resources.getString(R.string.TelegramStr)
        this@SettingFragment.tvSignIn.text =
            this@SettingFragment.requireActivity().resources.getString(R.string.SignIn)
        this@SettingFragment.tvExitLog.text =
            this@SettingFragment.requireActivity().resources.getString(R.string.exit)
        // The version label is the localized edition prefix followed directly by a fixed version
        // string, with no separator added.
        this@SettingFragment.tvVersion.text =
            this@SettingFragment.requireActivity().resources.getString(R.string.edition) + "1.0.4.7.release.9099"

    }

    /**
     * 初始化控件
     */
    private fun bindViews(root: View) {
        this.clTopUp = root.findViewById(R.id.clTopUp)
        this.userIdentity = root.findViewById(R.id.userIdentity)
        this.userIdentityNumber = root.findViewById(R.id.userIdentityNumber)
        this.expirationTime = root.findViewById(R.id.expirationTime)
        this.userIdentityNumberCopy = root.findViewById(R.id.userIdentityNumberCopy)

        this.clNotice = root.findViewById(R.id.clNotice)
        this.clTermsService = root.findViewById(R.id.clTermsService)
        this.clPrivacyPolicy = root.findViewById(R.id.clPrivacyPolicy)
        this.clShare = root.findViewById(R.id.clShare)
        this.clCustomerService = root.findViewById(R.id.clCustomerService)
        // The prevent-loss row is found through the clFDS id in the layout.
        this.clPreventLoss = root.findViewById(R.id.clFDS)
        this.clExit = root.findViewById(R.id.clExit)
        this.clChangePsw = root.findViewById(R.id.clChangePsw)
        this.initializationRepair = root.findViewById(R.id.clInitializationRepair)
        this.tvSignIn = root.findViewById(R.id.tvSignIn)
        this.clUploadErrorLog = root.findViewById(R.id.clUploadErrorLog)
        this.clSubApplicationProxy = root.findViewById(R.id.clSubApplicationProxy)
        this.clApplicationLanguage = root.findViewById(R.id.clApplicationLanguage)
        this.clTelegraph = root.findViewById(R.id.clTelegraph)
        this.tvExitLog = root.findViewById(R.id.tvExitLog)
        this.tvVersion = root.findViewById(R.id.tvVersion)
        this.clFire = root.findViewById(R.id.clFire)

        // setExpireDate writes to expirationTime, which is assigned above, so this call must stay
        // after the lookups.
        setExpireDate()

        // The identity label is chosen from the static UIMainActivity.isVip at the moment the view
        // is built. The login check in httpSuccess does not refresh it later.
        if (UIMainActivity.isVip) {
            this.userIdentity.text =
                this@SettingFragment.requireActivity().resources.getString(R.string.VIPMember)
        } else {
            this.userIdentity.text =
                this@SettingFragment.requireActivity().resources.getString(R.string.TemporaryUser)

        }
        // Shows the remembered username. A missing key makes decodeString return null, and the
        // TextView then shows empty text.
        this.userIdentityNumber.text = MMKV.defaultMMKV().decodeString("remember_username")
        this.userIdentityNumber.setOnClickListener { v ->
            copyUsernameToClipboard(v)
        }
        this.userIdentityNumberCopy.setOnClickListener { v ->
            copyUsernameOnCopyClick(v)
        }

        // Each row hands off to a named handler. The View argument is passed along, but none of
        // these handlers read it.
        this.clTopUp.setOnClickListener { v ->
            openTopUp(v)
        }
        this.clNotice.setOnClickListener { v ->
            showNotice(v)
        }
        this.clTermsService.setOnClickListener { v ->
            openTermsOfService(v)
        }
        this.clPrivacyPolicy.setOnClickListener { v ->
            openPrivacyPolicy(v)
        }
        this.clShare.setOnClickListener { v ->
            openShare(v)
        }
        this.clCustomerService.setOnClickListener { v ->
            openCustomerService(v)
        }
        this.clPreventLoss.setOnClickListener { v ->
            openPreventLoss(v)
        }
        this.clExit.setOnClickListener { v ->
            onExitClick(v)
        }
        this.clChangePsw.setOnClickListener { v ->
            openChangePassword(v)
        }
        this.initializationRepair.setOnClickListener { v ->
            repairInitialization(v)
        }
        this.tvSignIn.setOnClickListener { v ->
            vipSignIn(v)
        }
        this.clUploadErrorLog.setOnClickListener { v ->
            uploadErrorLogs(v)
        }
        this.clSubApplicationProxy.setOnClickListener { v ->
            openProxySwitch(v)
        }
        this.clApplicationLanguage.setOnClickListener { v ->
            showLanguageDialog(v)
        }
        this.clTelegraph.setOnClickListener { v ->
            openTelegram(v)
        }
        this.clFire.setOnClickListener { v ->
            openWebsite(v)
        }
        this.tvExitLog.setOnClickListener { v ->
            onExitLogClick(v)
        }


    }

    /**
     * 点击用户身份号直接复制粘贴板
     * @param view View
     */
    private fun copyUsernameToClipboard(view: View?) {
        // Reads the username from MMKV at tap time rather than from the TextView, so the copied
        // text is whatever is stored now.
        val username = MMKV.defaultMMKV().decodeString("remember_username")
        val clip = this@SettingFragment.requireActivity()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(
            ClipData.newPlainText(
                "text",
                username
            )
        )
        RxToast.info(this@SettingFragment.resources.getString(R.string.CopyToClipboard))
    }

    /**
     * 点击用户身份号复制按钮 将用户声复制到粘贴板
     * @param view View
     */
    private fun copyUsernameOnCopyClick(view: View?) {
        // Performs the same clipboard copy and toast as copyUsernameToClipboard, but is bound to
        // the separate copy label.
        val username = MMKV.defaultMMKV().decodeString("remember_username")
        val clip = this@SettingFragment.requireActivity()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(
            ClipData.newPlainText(
                "text",
                username
            )
        )
        RxToast.info(this@SettingFragment.resources.getString(R.string.CopyToClipboard))
    }


    /**
     * 打开设置新密码界面
     * @param view View?
     */
    private fun openChangePassword(view: View?) {
        startActivity(Intent(this@SettingFragment.requireActivity(), ChangePwdActivity::class.java))
    }

    /**
     * 初始化修复按钮点击
     * @param view View?
     */
    private fun repairInitialization(view: View?) {
        // A known subscription URL is required. Without one the tap does nothing: no cache is
        // cleared and no dialog appears.
        if (TextUtils.isEmpty(UIMainActivity.subUrl)) return

        // Node selection and the saved link are cleared before any profile work, and they stay
        // cleared even if the repair stops early.
        clearNodeCache()

        this.showLoading(
            this@SettingFragment.resources.getString(R.string.UnderRepair),
            this@SettingFragment.requireActivity()
        )
        // setSubscription ends by calling cancelRepairAndNotify, which hides the loading dialog shown
        // above; without a bound binder notifyFixTimeout hides it.
        repairJob = launch(Dispatchers.IO) {
            //进行配置文件修复
            val pm = UIMainActivity.profileBinder ?: return@launch notifyFixTimeout()
            val url = UIMainActivity.subUrl ?: return@launch
            // setSubscription suspends on this IO coroutine, so its 500 ms pause does not block
            // the UI thread.
            setSubscription(url, pm)
        }
    }


    /**
     * vip签到
     * @param view View?
     */
    private fun vipSignIn(view: View?) {
        // The outcome comes back through the VIPSIGN branches of httpSuccess and httpFailure.
        this.mainAtyVM.vipSign()
    }

    /**
     * 上传错误日志
     * @param view View?
     */
    private fun uploadErrorLogs(view: View?) {
        // From API 30 onward, the all-files access grant is checked directly. Older versions go
        // through the runtime permission request in requestLogPermissionAndUpload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                this.showLoading(
                    this@SettingFragment.resources.getString(R.string.UploadingInProgress),
                    this@SettingFragment.requireActivity()
                )

                val crashLogPath = requireActivity().getExternalFilesDir("CrashLog")?.path
                if (crashLogPath == null) {
                    this@SettingFragment.hideLoading()
                    // On this path a null log folder is reported as having no error logs, whereas
                    // the permission path reports it as denied read access.
                    RxToast.error(this@SettingFragment.resources.getString(R.string.NoErrorLogs))
                } else {
                    val allFilePath = DataUtils.getAllFilePath(crashLogPath)
                    if (allFilePath.isNotEmpty()) {
                        // Starts the two-step upload. Upload parameters are fetched first, and the
                        // UploadParameters branch of httpSuccess then puts the file.
                        mainAtyVM.getUploadParameters()
                    } else {
                        android.util.Log.i("checkPermission", "allFilePath is empty")
                        this@SettingFragment.hideLoading()
                        RxToast.info(this@SettingFragment.resources.getString(R.string.NoErrorLogs))
                    }
                }
            } else {
                // Without the grant, the user is sent to the system screen for all-files access.
                // Nothing retries the upload after they return; another tap is needed.
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                this@SettingFragment.hideLoading()
            }
        } else {
            requestLogPermissionAndUpload()
        }
    }

    /**
     * 打开代理转换页面
     * @param view View?
     */
    private fun openProxySwitch(view: View?) {
        // Runs host resolution and, once a host is ready, a node refresh. No page is opened here.
        resolveHostWithFallback()
    }

    /**
     * 更改当前APP语言
     * @param view View?
     */
    private fun showLanguageDialog(view: View?) {
        // An empty or missing saved choice means the device locale decides which entry is marked
        // as current.
        val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")

        val languageInfoEntityList = java.util.ArrayList<LanguageInfoEntity>()

        // Every branch builds three entries with ids 1, 2 and 3, in the same order. Only the
        // subtitle text changes, and the fourth argument is true on exactly one entry, the one
        // labelled as current.
        if (languageInfo.isNullOrEmpty()) {
            val currentLocale = this@SettingFragment.resources.configuration
            val language = currentLocale.locale.language
            val country = currentLocale.locale.country
            // Any English locale counts as English, whatever its country. zh with country HK
            // selects entry 2. Every other locale, including other languages, marks entry 1.
            if (language == "en") {
                // 当前设备语言为英文
                val languageInfoEntity =
                    LanguageInfoEntity(1, "中文简体", "Chinese CN", false)
                languageInfoEntityList.add(languageInfoEntity)
                val languageInfoEntity2 =
                    LanguageInfoEntity(
                        2,
                        "中文繁体",
                        "Traditional Chinese(Hong Kong)",
                        false
                    )
                languageInfoEntityList.add(languageInfoEntity2)
                val languageInfoEntity3 =
                    LanguageInfoEntity(3, "English", "Current language", true)
                languageInfoEntityList.add(languageInfoEntity3)
            } else {
                if (language == "zh" && country == "HK") {
                    val languageInfoEntity =
                        LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                    languageInfoEntityList.add(languageInfoEntity)
                    val languageInfoEntity2 =
                        LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                    languageInfoEntityList.add(languageInfoEntity2)
                    val languageInfoEntity3 =
                        LanguageInfoEntity(3, "English", "英语", false)
                    languageInfoEntityList.add(languageInfoEntity3)
                } else {
                    val languageInfoEntity =
                        LanguageInfoEntity(1, "中文简体", "当前语言", true)
                    languageInfoEntityList.add(languageInfoEntity)
                    val languageInfoEntity2 =
                        LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                    languageInfoEntityList.add(languageInfoEntity2)
                    val languageInfoEntity3 =
                        LanguageInfoEntity(3, "English", "英文", false)
                    languageInfoEntityList.add(languageInfoEntity3)
                }
            }
        } else {
            // A stored value other than these three strings leaves the list empty, and the sheet
            // then shows no rows.
            when (languageInfo) {
                "Chinese-HK" -> {
                    val languageInfoEntity =
                        LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                    languageInfoEntityList.add(languageInfoEntity)
                    val languageInfoEntity2 =
                        LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                    languageInfoEntityList.add(languageInfoEntity2)
                    val languageInfoEntity3 = LanguageInfoEntity(3, "English", "英语", false)
                    languageInfoEntityList.add(languageInfoEntity3)
                }
                "Chinese-CN" -> {
                    val languageInfoEntity =
                        LanguageInfoEntity(1, "中文简体", "当前语言", true)
                    languageInfoEntityList.add(languageInfoEntity)
                    val languageInfoEntity2 =
                        LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                    languageInfoEntityList.add(languageInfoEntity2)
                    val languageInfoEntity3 =
                        LanguageInfoEntity(3, "English", "英文", false)
                    languageInfoEntityList.add(languageInfoEntity3)
                }
                "English" -> {
                    val languageInfoEntity =
                        LanguageInfoEntity(1, "中文简体", "Chinese-CN", false)
                    languageInfoEntityList.add(languageInfoEntity)
                    val languageInfoEntity2 =
                        LanguageInfoEntity(
                            2,
                            "中文繁体",
                            "Traditional Chinese(Hong Kong)",
                            false
                        )
                    languageInfoEntityList.add(languageInfoEntity2)
                    val languageInfoEntity3 =
                        LanguageInfoEntity(3, "English", "Current language", true)
                    languageInfoEntityList.add(languageInfoEntity3)
                }
            }
        }
        showLanguageSheet(languageInfoEntityList)
    }


    /**
     * Telegram
     * @param view View?
     */
    private fun openTelegram(view: View?) {
        // startActivity throws ActivityNotFoundException if no installed app handles this VIEW
        // intent.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://t.me/example_group")
        startActivity(intent)
    }

    /**
     * 官网
     * @param view View?
     */
    private fun openWebsite(view: View?) {
        // Opens the address in whichever app handles VIEW intents for it, which is usually a
        // browser.
        val uri = Uri.parse("https://site.example/")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Logout sequence: clear stored tokens and node state, stop the running proxy through any
     * HomeFragment held in list, stop the upload timer and heartbeat, delete profiles in the
     * background, then restart at LoginActivity.
     */
    private fun cleanUserInfo() {
        MMKV.defaultMMKV().apply {
            removeValueForKey("ph_token")
            removeValueForKey("token")
            removeValueForKey("current_node")

            removeValueForKey("node_select_name_key")
            removeValueForKey("userCommand")
            removeValueForKey("NODE_All_ITEM_NAME_KEY")
            //去除上次保存的订阅链接
            removeValueForKey("PROFILE_SUB_URL")

            removeValueForKey("MMKV_KEY_Switch_Finsh_Set")

        }
        // Resets the static flag that setSubscription sets to true once a repair finishes.
        UIMainActivity.subbed = false

        Log.d("cleanUserInfo clashRunning==>${HomeFragment.clashRunning}")

        // The proxy is stopped only through HomeFragment instances held in list. If list holds
        // none, nothing is stopped here.
        if (HomeFragment.clashRunning) {
            list.filterIsInstance<HomeFragment>().forEach { f ->
                f.stopClash()
            }
        }


        stopUploadTimer()
        this@SettingFragment.mainAtyVM.stopHeartBeat()

        // The profile deletion is launched before the activity finishes and is not waited for.
        resetNodeState()

        //退出登录重进
        startActivity(
            Intent(
                CommonUtils.getApp(),
                LoginActivity::class.java
            )
        )
        // Finishing the host activity removes the settings screen from the back stack.
        requireActivity().finish()
    }

    /**
     * 打开充值界面
     * @param view View?
     *
     */
    private fun openTopUp(view: View?) {
        openRechargeWeb()
    }

    /**
     * 查看通知
     * @param view View?
     */
    private fun showNotice(view: View?) {
        // Falls back to a fixed "no new notice" text when nothing is stored. The !! relies on
        // decodeString returning the given default for a missing key.
        val noticeEntity: String =
            MMKV.defaultMMKV().decodeString("have_read", "暂无新通知")!!
        // An empty file name is passed on when no notice file has been recorded.
        val fileName: String = MMKV.defaultMMKV().decodeString("have_download_read", "")!!
        val notice =
            DialogNotice(this@SettingFragment.requireActivity(), noticeEntity, fileName)
        notice.onReadClickListener = object :
            DialogNotice.OnReadClickListener {
            override fun onClick() {
                // Checks isShowing first, so a repeated tap does not dismiss a dialog that is
                // already closed.
                if (notice.isShowing) notice.dismiss()
            }

        }
        notice.show()
    }

    /**
     * 服务条约
     * @param view View?
     */
    private fun openTermsOfService(view: View?) {
        val intent = Intent(
            this@SettingFragment.requireActivity(),
            AgreementAndPrivacyActivity::class.java
        )
        // The agreement extra is the only difference between this handler and openPrivacyPolicy.
        intent.putExtra("agreement", "user_agreement")
        startActivity(intent)
    }

    /**
     * 隐私政策
     * @param view View?
     */
    private fun openPrivacyPolicy(view: View?) {
        val intent = Intent(
            this@SettingFragment.requireActivity(),
            AgreementAndPrivacyActivity::class.java
        )
        intent.putExtra("agreement", "privacy_agreement")
        startActivity(intent)
    }

    /**
     * 分享
     * @param view View?
     */
    private fun openShare(view: View?) {
        startActivity(
            Intent(
                this@SettingFragment.requireActivity(),
                ShareActivity::class.java
            )
        )
    }

    /**
     * 在线客服
     * @param view View?
     */
    private fun openCustomerService(view: View?) {
        startActivity(
            Intent(
                this@SettingFragment.requireActivity(),
                BZYWebViewKeFu::class.java
            )
        )
    }

    /**
     * 防止丢失
     * @param view View?
     */
    private fun openPreventLoss(view: View?) {
        startActivity(
            Intent(
                this@SettingFragment.requireActivity(),
                LossPreventionActivity::class.java
            )
        )
    }

    /**
     * 退出登录按钮点击
     * @param view View?
     */
    private fun onExitClick(view: View?) {
        // Both exit controls, this row and the short exit label, run the same full logout in
        // cleanUserInfo.
        cleanUserInfo()
    }

    /**
     * 退出登录缩写点击
     * @param view View?
     */
    private fun onExitLogClick(view: View?) {
        cleanUserInfo()
    }


    /**
     * Repair path. It keeps only profiles that carry the configured name and reuses the active one
     * if there is one; otherwise it creates a profile, activates it, attaches url and commits it.
     * Each normal return ends in cancelRepairAndNotify, which hides the dialog and cancels the
     * countdown.
     */
    private suspend fun setSubscription(url: String, pm: IProfileManager) {

        val profiles = pm.queryAll()

        //删除所有非指定配置文件
        profiles.forEach {
            // The comparison is an exact name match. With profiles named A and B and a configured
            // name of B, A is deleted and B is kept.
            if (it.name != Conf.getClashConfName(MainApplication.app)) {
                Log.d("setSub2 delete ==>${it.name}")
                pm.delete(it.uuid)
            }
        }

        // Checked after the cleanup. If a profile is still active, it is activated again as it is,
        // no new fetch is made, and the repair ends at once.
        val active = pm.queryActive()
        if (active != null) {
            Log.d("new main actname==>${active.name}")
            pm.setActive(active)
            UIMainActivity.newUuid = active.uuid.toString()
            UIMainActivity.subbed = true
            Log.d("setSub2 setActive end")
            cancelRepairAndNotify()
            return
        }

        // Creates a URL-type profile under the configured name. create returns the uuid used for
        // the lookup below.
        val uuid =
            pm.create(Profile.Type.Url, Conf.getClashConfName(MainApplication.app))

        //延迟500ms
        delay(500L)

        // Looked up after a 500 ms pause. If the profile is not found, the repair still ends with
        // the completion toast.
        val p = pm.queryByUUID(uuid) ?: run {
            cancelRepairAndNotify()
            return
        }

        // The profile is activated before patch and commit, so it is already active while the
        // commit reports progress.
        pm.setActive(p)
        // patch stores the name, the subscription url and the value 1800000 on the new profile.
        pm.patch(p.uuid, p.name, url, 1800000)
        // commit reports each FetchStatus to logFetchStatus; the status only reaches the log.
        pm.commit(p.uuid) { status: FetchStatus ->
            logFetchStatus(status)
        }
        // newUuid and subbed are static fields on UIMainActivity, so the new state can be read
        // from outside this fragment.
        UIMainActivity.newUuid = p.uuid.toString()
        UIMainActivity.subbed = true
        cancelRepairAndNotify()

    }

    /**
     * Builds a new Gson on each call to serialise status.args. The result is used only for the log
     * line.
     */
    private fun logFetchStatus(status: FetchStatus) {
        android.util.Log.d(
            Conf.TAG,
            "new updateStatus: ${(Gson().toJson(status.args))}, pro==>${status.progress}"
        )
    }

    /**
     * UI初始化
     * @param titleBarRl RelativeLayout
     * @param backIv ImageView
     * @param moreIv TextView
     * @param titleTv TextView
     * @param container FrameLayout
     */
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        // The title bar, title and back button from BaseFragment are all hidden for this screen.
        titleBarRl.visibility = View.GONE
        titleTv.visibility = View.GONE
        backIv.visibility = View.GONE

        // Inflated with the application context rather than the activity, so the views take the
        // application theme.
        val view: View = View.inflate(CommonUtils.getApp(), R.layout.setting_fragment_layout, null)
        //初始化控件
        this.bindViews(view)
        //修改文本
        this.bindTexts(view)

        // The filled-in view is attached to the container only after bindViews and bindTexts have
        // run.
        container.addView(view)

    }

    /**
     * This is called after node retrieval. It applies the same name-based cleanup as setSubscription, but
     * it refreshes an existing active profile instead of leaving it as it is.
     */
    suspend fun setupSubscriptionProfile(url: String) {
        // Returns at once when the profile service is not bound, leaving the profiles untouched.
        val pm = UIMainActivity.profileBinder ?: return

        val profiles = pm.queryAll()
        //删除所有非指定配置文件
        profiles.forEach {
            // Takes the configured name from the activity's application context, where
            // setSubscription uses MainApplication.app.
            if (it.name != Conf.getClashConfName(requireActivity().applicationContext)) {
                Log.d("setSub2 delete ==>${it.name}")
                pm.delete(it.uuid)
            }
        }

        val p = pm.queryActive()
        Log.d("setSub2 4")
        // With no active profile it follows the same steps as setSubscription: create, wait 500
        // ms, look up, activate, patch and commit. Here, though, subbed is not set and no toast is
        // shown.
        if (p == null) {

            val uuid = pm.create(
                Profile.Type.Url,
                Conf.getClashConfName(requireActivity().applicationContext)
            )

            //延迟500ms
            delay(500L)

            // A failed lookup returns quietly, and newUuid keeps its previous value.
            val profile = pm.queryByUUID(uuid) ?: return

            pm.setActive(profile)
            pm.patch(profile.uuid, profile.name, url, 1800000)
            pm.commit(profile.uuid) { status: FetchStatus ->
                logFetchStatus(status)
            }
            UIMainActivity.newUuid = profile.uuid.toString()
        } else {
            // An active profile that survived the cleanup is activated again, then updated by uuid
            // after a pause. The url argument is not applied to it.
            pm.setActive(p)

            //延迟500ms
            delay(500L)
            pm.update(p.uuid)
            UIMainActivity.newUuid = p.uuid.toString()
        }
    }

    /**
     * 初始化
     * @param savedInstanceState Bundle?
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")

        // ViewModelProvider(this) gives a view model scoped to this fragment, separate from any
        // instance the activity holds, and it survives configuration changes of this fragment.
        this.mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        // Called with the fragment and the view model just created, so it must stay after the
        // assignment above.
        observe(this, mainAtyVM)

    }

    /**
     * The repair and its countdown end with the fragment, because both call requireActivity when
     * they finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        repairJob?.cancel()
        timeoutJob?.cancel()
    }

    /**
     * 设置过期时间
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpireDate() {

        // Resulting text: expired accounts get the localized expired label, or "--" when detached.
        // Valid accounts get the expiry formatted with MM/dd/yyyy HH:mm for English or the
        // year-month-day pattern for every other choice.
        var dateTime = ""

        if (isVpnPeriodExpired()) {
            // resources needs the fragment to be attached. When isAdded is false, a plain "--" is
            // shown instead of the label.
            if (isAdded)
                dateTime =
                    this@SettingFragment.resources.getString(R.string.AccountExpired)
            else {
                dateTime = "--"
            }
        } else {
            // Read again here. isVpnPeriodExpired has already shown it to be positive and not in
            // the past.
            val vpnValidPeriod =
                MMKV.defaultMMKV().decodeLong("vpn_valid_period")

            val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
            if (languageInfo.isNullOrEmpty()) {
                // With no saved choice, only an en device language gives the English format. Every
                // other language, including the Chinese ones, gets the year-month-day pattern.
                val currentLocale: Configuration? = this.resources.configuration
                val language: String = currentLocale?.locale?.language ?: ""
                if (language == "en") {
                    // 当前设备语言为英文
                    dateTime =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat(
                                "MM/dd/yyyy HH:mm",
                                Locale.ENGLISH
                            ).format(vpnValidPeriod)
                        } else {
                            SimpleDateFormat(
                                "MM/dd/yyyy HH:mm",
                                Locale.ENGLISH
                            ).format(vpnValidPeriod)
                        }
                } else {
                    dateTime =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // A SimpleDateFormat without an explicit Locale uses the default
                            // locale. The pattern places literal year, month and day characters
                            // between the numbers.
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        } else {
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        }).format(vpnValidPeriod)
                }

            } else {
                // The saved value English selects the English format. Both Chinese choices, and
                // any other value, get the year-month-day pattern.
                if (languageInfo == "English") {
                    dateTime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat(
                            "MM/dd/yyyy HH:mm", Locale.ENGLISH
                        ).format(vpnValidPeriod)
                    } else {
                        SimpleDateFormat(
                            "MM/dd/yyyy HH:mm", Locale.ENGLISH
                        ).format(vpnValidPeriod)
                    }
                } else {
                    dateTime =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        } else {
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        }).format(vpnValidPeriod)
                }
            }
        }
        // The text is set on every path; the dateTime variable starts empty but is always
        // overwritten before this line.
        this.expirationTime.text = dateTime
    }

    /**
     * Creates one dialog per fragment on first use, with the context from that first call, and
     * reuses it afterwards. Later calls only change the message and show it if hidden, so repeated
     * calls never stack dialogs.
     */
    fun showLoading(str: String, context: Context) {
        var loadingText = str
        // Empty text falls back to a default "in progress" message.
        if (TextUtils.isEmpty(loadingText)) {
            loadingText = "进行中..."
        }
        if (loadingDialog == null) {
            loadingDialog = RxDialogShapeLoading(context)
        }
        loadingDialog?.setMessage(loadingText)
        if (loadingDialog != null && loadingDialog?.isShowing == false) {
            loadingDialog?.show()
        }
    }

    /**
     * Shows the language list in a bottom sheet. Tapping an entry with lanId 1, 2 or 3 saves
     * simplified Chinese, Hong Kong Chinese or English and restarts the app in that language.
     */
    private fun showLanguageSheet(languages: List<LanguageInfoEntity>) {
        val bottomSheetDialog =
            BottomSheetDialog(
                this@SettingFragment.requireActivity(),
                R.style.BottomSheetDialog
            )
        val view = View.inflate(
            this@SettingFragment.requireActivity(),
            R.layout.language_switching_layout,
            null
        )
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        val cancel = view.findViewById<View>(R.id.IVClose)
        cancel.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
        // findViewById on the dialog only works after the setContentView above. The !! assumes the
        // layout contains RvLanguage.
        val rvLanguage = bottomSheetDialog.findViewById<RecyclerView>(R.id.RvLanguage)!!
        rvLanguage.layoutManager =
            LinearLayoutManager(this@SettingFragment.requireActivity())
        val languageAdapter =
            LanguageAdapter()
        languageAdapter.notifyAdapter(
            languages,
            this@SettingFragment.requireActivity()
        )
        rvLanguage.adapter = languageAdapter
        // Read once when the sheet opens and captured by the listener below.
        val currentLocale: Configuration? = this.resources.configuration
        languageAdapter.setListener(object :
            LanguageAdapter.Listener {
            override fun onClick(
                languageInfo: LanguageInfoEntity?,
                position: Int
            ) {
                // The choice comes from the entity's lanId, not the adapter position. A null
                // entity or an unknown id changes nothing and simply closes the sheet.
                val position = languageInfo?.lanId ?: -1
                val language: String = currentLocale?.locale?.language ?: ""
                if (position == 1) {
                    updateActivity("Chinese-CN", Locale("zh", "CN"))
                } else if (position == 2) {
                    updateActivity("Chinese-HK", Locale("zh", "HK"))
                } else if (position == 3) {
                    updateActivity("English", Locale.ENGLISH)
                }
                bottomSheetDialog.dismiss()
            }
        })
    }

    /**
     * Saves the choice under languageInfo, which setExpireDate and showLanguageDialog read back.
     * It then applies the locale to this fragment's resources and restarts from SplashActivity in
     * a cleared task, so no old screens remain.
     */
    fun updateActivity(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode("languageInfo", language)
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        val configuration: Configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, displayMetrics)
        val intent = Intent(requireActivity(), SplashActivity::class.java).apply {
            // NEW_TASK together with CLEAR_TASK removes every existing activity in the task before
            // SplashActivity starts.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Uses cancel rather than dismiss. A null or hidden dialog is left alone, so any finish path
     * can call this without checking first.
     */
    fun hideLoading() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.cancel()
        }
    }


    /**
     * 解析可用域名
     */
    private fun resolveHostWithFallback() {
        // Builds SplashHelper around this fragment's view model. The try only covers exceptions
        // raised while the lookup is being started, not those inside the callback's launched
        // coroutine.
        try {
            val splashHelper = SplashHelper(mainAtyVM)
            splashHelper.getHostWithFallback { response ->
                // 在HostWithFallback回调中处理域名信息
                MainScope().launch {
                    callDomainList(response)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startNodeTimeoutCountdown() {
        // Cancels any previous countdown first, so only one timer runs at a time.
        timeoutJob?.cancel()
        nodeTimeoutCount = 5
        this@SettingFragment.timeoutJob = launch {
            // Trace: before the first delay the count drops from 5 to 4. After each one-second
            // delay it is checked, and on the fifth pass it reaches 0, so notifyFixTimeout runs
            // about five seconds after the start.
            for (i in 0..4) {
                nodeTimeoutCount--
                Log.d("GetNodeTimeOutNum==>$nodeTimeoutCount")
                delay(1000)
                if (nodeTimeoutCount <= 0) notifyFixTimeout()
            }
        }
    }

    /**
     * 域名获取结果处理
     * @param ready Boolean
     */
    private fun callDomainList(ready: Boolean) {
        // When the host is not ready, no node request is sent. Only the countdown runs, and it
        // ends in the timeout toast unless cancelRepairAndNotify cancels it first.
        if (!ready) {
            startNodeTimeoutCountdown()
            return
        }
        //域名可用时重新获取节点
        mainAtyVM.getAirNodes()
    }


    /**
     * Sign-in and login-check failures show toasts, a node failure is only logged, and an
     * upload-parameter failure hides the loading dialog opened by uploadErrorLogs. Other request
     * types are ignored.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.VIPSIGN -> {
                RxToast.error(this@SettingFragment.resources.getString(R.string.CheckFailed) + httpStatus.msg)
            }
            HttpReqType.CHECK_LOGIN -> {
                RxToast.error(this@SettingFragment.resources.getString(R.string.QueryFailed))
            }
            HttpReqType.GET_AIRNODES -> {
                Logger.e("获取节点异常：" + httpStatus.msg)
            }
            HttpReqType.UploadParameters -> {
                this.hideLoading()
            }
            else -> {

            }
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
    }

    /**
     * Success handling by request type. These branches chain into each other: sign-in triggers a
     * login check, a newer expiry triggers node retrieval, and a node URL triggers profile setup.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.VIPSIGN -> {
                val result = httpStatus.rsp as VipSignRsp
                // Only code "1000" counts as a successful sign-in. Any other code shows the server
                // message after the failure text.
                if (result.code == "1000") {
                    // Gift minutes come from signGiftmins and default to 30 when data or the field
                    // is null.
                    val minutes = result.data?.signGiftmins?.toInt() ?: 30
                    // The %d placeholder is replaced with plain text rather than formatted. For
                    // example, 45 minutes turns the placeholder into "45".
                    val info = this@SettingFragment
                        .resources.getString(R.string.SingInGive).replace(
                            "%d", minutes.toString()
                        )
                    RxToast.success(info)
                    //签到成功更新用户信息
                    this.mainAtyVM.checkLogin()
                } else {
                    RxToast.error(this@SettingFragment.resources.getString(R.string.CheckFailed) + result.message)
                }
            }

            HttpReqType.CHECK_LOGIN -> {
                val result = httpStatus.rsp as CheckLoginRsp
                // A successful login check here is code 0, while the sign-in and node replies
                // compare against "1000".
                if (result.code != null && result.code == 0) {

                    var isNeedUpdate = false

                    val mMKV = MMKV.defaultMMKV()
                    val validPeriod =
                        mMKV.decodeLong(
                            "vpn_valid_period",
                            0
                        )

                    val vpnExpireTime = result.data?.vpnExpireTime ?: 0L

                    // The stored expiry only moves forward. With a saved value of 1000 and a reply
                    // of 2000, the data is updated. A reply of 1000 or less changes nothing and
                    // shows no toast.
                    if (vpnExpireTime > validPeriod) {
                        isNeedUpdate = true
                    }
                    if (isNeedUpdate) {
                        result.data?.let {
                            // A missing expired flag is stored as true.
                            val expired = it.expired ?: true
                            mMKV.encode("expired", expired)
                            mMKV.encode("vpn_valid_period", vpnExpireTime)
                            // Refreshes this screen's expiry label and that of any HomeFragment in
                            // list, then requests nodes again with the new period.
                            setExpireDate()
                            //还要更新主页到期时间
                            list
                                .filterIsInstance<HomeFragment>().forEach { f ->
                                    f.setExpireDate()
                                }
                            mainAtyVM.getAirNodes()
                            RxToast.info(
                                this@SettingFragment.resources.getString(R.string.SuccessfullyUpdatedUserInformation)
                            )
                        }
                    }

                } else {
                    RxToast.info(this@SettingFragment.resources.getString(R.string.QueryFailed))
                }
            }
            HttpReqType.GET_AIRNODES -> {
                val result = httpStatus.rsp as SubscriptionRsp
                // Code "1000" with an empty URL leaves subUrl unchanged and does nothing more.
                if (result.code == "1000") {
                    val url: String = result.data
                    android.util.Log.e("Data", "机场URL：=$url")
                    if (url.isNotEmpty()) {
                        UIMainActivity.subUrl = url
                        // lifecycleScope cancels this profile setup when the fragment's lifecycle
                        // is destroyed.
                        lifecycleScope.launch(Dispatchers.IO) {
                            setupSubscriptionProfile(url)
                        }
                    }

                } else {
                    RxToast.error(this@SettingFragment.resources.getString(R.string.NodeAcquisitionFailed) + result.msg)
                }
            }
            HttpReqType.UploadParameters -> {
                val rsp = httpStatus.rsp as UploadParamData
                // The upload parameters count as valid only when code equals 1000. Any other code
                // hides the loading dialog without uploading.
                if (rsp.code == 1000) {
                    val crashLogPath: String = requireActivity().getExternalFilesDir("CrashLog")?.path
                        ?: return
                    // The file list is read again when the reply arrives, rather than reused from
                    // the tap.
                    val allFilePath = DataUtils.getAllFilePath(crashLogPath)
                    if (rsp.data != null && allFilePath.isNotEmpty()) {
                        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                        // kk is the hour field counted from 1 to 24. The object key becomes
                        // app/errlog/<username>_<timestamp>.txt, and a missing username gives a
                        // name that starts with an underscore.
                        val dateFormat = SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault())
                        val dateStr = dateFormat.format(Date())
                        val dirStr = "app/errlog/" + username + "_" + dateStr + ".txt"
                        // Only the first path in allFilePath is uploaded, as the first entry is
                        // the one uploadLogToOss puts.
                        uploadLogToOss(rsp.data, allFilePath, dirStr)
                    }
                } else {
                    this.hideLoading()
                }
            }
            else -> {

            }
        }
    }

    /**
     * 停止上传定时器
     */
    private fun stopUploadTimer() {
        // Uses the same UIMainActivity cast as openRechargeWeb and is skipped when no activity is
        // attached.
        if (activity != null) (activity as UIMainActivity).stopUploadTimer()
    }

    /**
     * 上传文件
     * @param paramData ParamData
     * @param filePath List<String>
     * @param dirStr String
     */
    private fun uploadLogToOss(paramData: ParamData, filePath: List<String>, dirStr: String) {

        // Temporary STS credentials come from the upload-parameter reply. Each value is null when
        // credentials is null.
        val accessKeyId = paramData.credentials?.accessKeyId
        val accessKeySecret = paramData.credentials?.accessKeySecret
        val securityToken = paramData.credentials?.securityToken
        val credentialProvider = OSSStsTokenCredentialProvider(
            accessKeyId,
            accessKeySecret,
            securityToken
        )
        val endpoint = "oss-cn-hongkong.aliyuncs.com"
        // A new client is built for every upload, with the host activity as its context.
        val client = OSSClient(requireActivity(), endpoint, credentialProvider)
        android.util.Log.i("uploadForAliOss", "filePath::::" + filePath[0])
        // 构造上传请求
        val put = PutObjectRequest("example-bucket", dirStr, filePath[0])
        // Progress goes only to the log; the loading dialog text is not updated.
        put.setProgressCallback { request, currentSize, totalSize ->
            android.util.Log.d(
                "PutObject",
                "currentSize: $currentSize totalSize: $totalSize"
            )
        } // 设置上传进度回调
        // asyncPutObject returns immediately. The result arrives later through these callbacks,
        // which the SDK may run off the main thread.
        client.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                hideLoading()
                android.util.Log.d("PutObject", "UploadSuccess " + filePath[0])
                // Success hides the dialog and confirms. The local log file is not removed after
                // the upload.
                RxToast.success(this@SettingFragment.resources.getString(R.string.UploadSuccessful))
            }

            // Every failure hides the dialog without showing an error toast. Client and service
            // details are only written to the log.
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // 请求异常。
                if (clientException != null) {
                    // 本地异常，如网络异常等。
                    clientException.printStackTrace()
                }
                // 服务异常。
                if (serviceException != null) {
                    android.util.Log.i("RequestId==>", serviceException.requestId.toString())
                    android.util.Log.i("ErrorCode==>", serviceException.errorCode.toString())
                    android.util.Log.i("HostId==>", serviceException.hostId.toString())
                    android.util.Log.i("RawMessage==>", serviceException.rawMessage.toString())
                }
                hideLoading()
            }
        })
    }
}
