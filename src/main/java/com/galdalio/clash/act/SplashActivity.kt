/*
 * Runs app startup. On a first launch it shows an agreement dialog; otherwise, and after the user
 * accepts, it sets up device identifiers, the saved language and registration keys, fetches the
 * server host, and then either registers the device, shows a captcha page, or checks the existing
 * login. Request results return through httpSuccess and httpFailure, which chain register, then
 * login, then checkLogin, then the app version check. The chain ends in NewMainActivity,
 * LoginActivity or an update dialog. MMKV keys such as is_register, remember_username and token
 * carry state between steps, along with the companion's registerKey/registerIV2 and the
 * captchaVerifyParam field.
 */
package com.galdalio.clash.act

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.baidu.mobads.action.BaiduAction
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAgreementPrivacyChoose
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.view.dialog.SplashDialog
import com.galdalio.clash.vm.SplashAtyVM

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Request outcomes reach this screen through the httpSuccess and httpFailure overrides, each
 * switching on HttpReqType. observe(this, viewModel) in onCreate connects the view model to that
 * path.
 */
class SplashActivity : BaseActivity() {
    lateinit var progressLayout: View
    lateinit var actionLayout: View
    var skipButton: Button? = null
    var registerButton: Button? = null
    lateinit var mainLayout: RelativeLayout
    private lateinit var viewModel: SplashAtyVM
    private var webView: WebView? = null
    private var webProgressBar: ProgressBar? = null
    var dialogAgreementPrivacyChoose: DialogAgreementPrivacyChoose? = null
    var errorTotal = 0
    /**
     * Kept across calls: checkPermissions adds and removes entries here, and
     * onRequestPermissionsResult later reads it to decide which denied permissions to name in its
     * dialog.
     */
    private val deniedPermissions = HashSet<String>()
    /**
     * Nothing in this class adds entries, so checkPermissions(requiredPermissions) runs no loop
     * and only reports whether deniedPermissions is already empty.
     */
    private val requiredPermissions = HashSet<String>()
    private val permissionRequestCode = 1
    private val settingsRequestCode = 2
    /**
     * Matched in onActivityResult, where a returned captcha result triggers a second registration
     * attempt.
     */
    private val captchaRequestCode = 3333
    /**
     * Set by the first onUpdate of the update dialog; once non-empty, later onUpdate calls in this
     * activity return at once.
     */
    private var pendingText =""
    /**
     * Stays empty until a captcha result arrives from the JavaScript bridge or from
     * onActivityResult; doRegisterByEncryption adds it to the payload only when non-empty.
     */
    private var captchaVerifyParam: String = ""
    /**
     * Loaded from resources in onCreate and used as the message of the retry dialogs in
     * httpFailure and httpSuccess.
     */
    private var errorTips: String = ""


    companion object {
        /**
         * Set in initApp from Utils.getUniqueID. Any earlier read, for example from a login retry
         * dialog, throws UninitializedPropertyAccessException.
         */
        lateinit var username: String
        /**
         * Both keys are filled in initApp from ClashManager. While either is empty,
         * doRegisterByEncryption builds its payload but sends nothing, so no register callback
         * fires.
         */
        var registerKey = ""
        var registerIV2 = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flag is added before super.onCreate so it applies before any content is
        // attached.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)

        errorTips = resources.getString(R.string.splashErrorTips)
        // The view model is created and observed before setContentView. The requests whose results
        // touch the lateinit views only start later, from initApp.
        viewModel = ViewModelProvider(this).get(SplashAtyVM::class.java)
        observe(this, viewModel)
        setContentView(R.layout.layout_splash_activity)
        mainLayout = findViewById(R.id.rlMain)
        progressLayout = findViewById(R.id.rl_pb)
        actionLayout = findViewById(R.id.ll_action)
        webView = findViewById(R.id.webView)
        webProgressBar = findViewById(R.id.pb_web)
        skipButton = findViewById(R.id.but_skip)
        registerButton = findViewById(R.id.but_register)

        val mmkv = MMKV.defaultMMKV()
        // is_splash_first false means the agreement has not been accepted yet. This class never
        // writes that key; the SplashDialog listener handles the user's choice.
        if (!mmkv.decodeBool("is_splash_first", false)) {
            //第一次安装app  是否同意免责声明和服务条款
            val dialog = SplashDialog(this)
            dialog.showDialog(this)
            dialog.setOnDialogClickListener(SplashDialogClickListener(dialog, this))
        } else {
            // After an earlier acceptance, startup goes straight into the same path the agreement
            // dialog would trigger.
            acceptAgreementAndInit()
        }
    }

    override fun onStarted() {
        super.onStarted()
    }

    /**
     * Swaps the progress view for the captcha page bundled in assets. The page reports its result
     * through CaptchaJsInterface, which then resubmits registration.
     */
    private fun setupWebView() {
        progressLayout.visibility = View.INVISIBLE
        webView?.visibility = View.VISIBLE
        // lifecycleScope cancels this delay if the activity is destroyed, so the skip and register
        // buttons only appear on a screen that is still alive after three seconds.
        lifecycleScope.launch(Dispatchers.Main) {
            //延迟几秒再显示跳过选项。
            delay(3000L)
            Log.d("setWebView delay")
            skipButton?.visibility = View.VISIBLE
            registerButton?.visibility = View.VISIBLE
        }
        val webSettings = webView?.getSettings()
        // This is a static switch, so it enables remote debugging for every WebView in the
        // process, not only this one.
        WebView.setWebContentsDebuggingEnabled(true)
        webSettings?.useWideViewPort = true
        webSettings?.loadWithOverviewMode = true   //自适应屏幕
        // LOAD_NO_CACHE makes each display of the captcha page load fresh rather than from the
        // WebView cache.
        webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        webView?.webViewClient =  SplashWebViewClient()
        // The second argument is the global name the page's JavaScript uses to reach the bridge,
        // so it must match what captcha.html calls.
        webView?.addJavascriptInterface(CaptchaJsInterface(), "CaptchaJsInterface")
        webView?.loadUrl("file:///android_asset/captcha.html")


    }

    /**
     * Returns early with a toast when url is empty, and falls back to the NewVersion string when
     * illustrate is empty. The listener then guards download callbacks so the APK is installed at
     * most once per dialog.
     */
    private fun showUpdateDialog(url: String, illustrate: String,isForce: Boolean) {
        if (TextUtils.isEmpty(url)){
            var downloadEmpty = resources.getString(R.string.downloadEmpty)
            RxToast.error(downloadEmpty)
            return
        }
        var illustrate = illustrate
        if (TextUtils.isEmpty(illustrate))
            illustrate = resources.getString(R.string.NewVersion)

        // These locals are captured by the listener object, so each dialog instance keeps its own
        // progress and finish flags.
        var  progressSeen= false
        var  finishHandled = false
        var newVersion = ""
        DialogAppVersion(this, illustrate,url,isForce , object : OnDialogAppVersionLister {
            override fun onUpdate(url: String) {
                Log.i("onUpdate")

                // pendingText is a field, so only the first onUpdate per activity sets it. Because
                // newVersion is empty here, it becomes " 0%".
                if (pendingText.isNotEmpty()){return}
                if (url.isNotEmpty()){
                    pendingText = newVersion + " 0%"
                } else {
                    Log.i("Update onUpdate defend!")
                }
            }
            override fun onDownProgress(pos: Int) {
                Log.i("onDownProgress")

                if (!progressSeen){
                    progressSeen = true
                }
            }

            override fun onFinish(path: String) {
                //下载完成
                var downFinish = resources.getString(R.string.downFinish)
                // Installation needs at least one earlier onDownProgress call; a finish with no
                // progress seen does nothing. The finishHandled flag then stops a second finish
                // from launching the installer again.
                if (progressSeen) {
                    if (!finishHandled) {
                        Log.i("onFinish")
                        finishHandled = true
                        RxToast.info(downFinish)
                        installApk(path)
                    } else {
                        Log.i("DownLoad defend!")
                    }
                }
            }
            override fun onDownError() {
                //下载error
                val downError = resources.getString(R.string.downError)
                Log.i("onDownError")
                RxToast.error(downError)
            }

            // Dismissing the update offer still continues into the main screen and closes the
            // splash.
            override fun onCancel() {
                startActivity(Intent(this@SplashActivity, NewMainActivity::class.java))
                finish()
            }
        }).show()
    }


    /**
     * Updates deniedPermissions for each permission given, then reports whether none remain
     * denied. Entries for permissions outside the given set are left as they are. Example: with
     * {A, B}, where A is denied and B is granted, A is added, B is removed, and the result is
     * false.
     */
    fun checkPermissions(permissions: HashSet<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission)
            } else deniedPermissions.remove(permission)
        }
        return deniedPermissions.isEmpty()
    }


    /**
     * isNeedRegister is passed through to routeByRegisterState. true sends an unregistered device
     * straight to encrypted registration; false shows the captcha page first.
     */
    fun initApp(isNeedRegister: Boolean) {
        username = Utils.getUniqueID(this)
        MainApplication.initUtil()
        val oaid = MainApplication.OAID
        android.util.Log.i("SplashActOAID","OAID::"+MainApplication.OAID + "oaId.isEmpty()::"+oaid.isEmpty())
        // The OAID is fetched only when none is cached and the device supports it; the !! throws
        // if getOAID returns null. Either way BaiduAction gets the OAID and a privacy status of 1
        // only when one is available.
        if (oaid.isEmpty()){
            val supportedOAID = DeviceID.supportedOAID(this)
            if (supportedOAID) {
                val aOaId = DeviceIdentifier.getOAID(this)!!
                MainApplication.OAID = aOaId
                BaiduAction.setOaid(aOaId)
                BaiduAction.setPrivacyStatus(1)
            }
        }else{
            BaiduAction.setOaid(oaid)
            BaiduAction.setPrivacyStatus(1)
        }

        applySavedLanguage()
        // When MainApplication.app is null, nothing below runs, so no host lookup or routing
        // happens and the splash stays on screen.
        val clashManager = MainApplication.app?.let { ClashManager(it).wrap() }
        if (clashManager != null){
            // The SHA256 signing info for the given package is looked up; the !! throws on null.
            // An empty array skips everything below. Otherwise its first element seeds both the
            // AES key/IV stored on MainApplication and the registration key/IV.
            val byteArray = AESUtil.getSingInfo(this, "com.jsq.mashanglian", "SHA256")!!
            if(byteArray.isNotEmpty()){
                val s = byteArray[0]!!
                val ss1 = clashManager.getSS1(s)
                val ss2 = clashManager.getSS2(s)
                registerKey = clashManager.getRegisterKey(s)
                registerIV2 = clashManager.getRegisterKiv(s)
                MainApplication.KEY2= ss1
                MainApplication.IV2= ss2
                android.util.Log.i("AAAAAAAAAAAAAAAA", "data::"+AESUtil.byteArrayToHexStr(
                    AESUtil.encrypt("https://api.host-one.example+https://api.host-two.example+https://api.host-three.example+https://api.host-four.example")
                )+"::")

                // With a cached router_host set, the host lookup runs with an empty callback and
                // routing starts at once. Without one, routing waits for the lookup's callback,
                // whatever its outcome.
                val routerHost = MMKV.defaultMMKV().decodeStringSet("router_host")
                if (routerHost != null && routerHost.isNotEmpty()) {
                    val splashHelper = SplashHelper(viewModel)
                    splashHelper.getHostWithFallback { }
                    routeByRegisterState(isNeedRegister)
                } else {
                    val splashHelper = SplashHelper(viewModel)
                    splashHelper.getHostWithFallback { isSuccess ->
                        MainScope().launch {
                            // 无论获取 Host 是否成功都继续流程
                            routeByRegisterState(isNeedRegister)
                        }
                    }
                }
            }
        }
    }

    /**
     * 同意免责和隐私后的初始化逻辑
     */
    fun acceptAgreementAndInit() {
        // Passes true, so a device that is not yet registered goes straight to encrypted
        // registration without a captcha first.
        serStore.setYM(true)
        onAgreementHook();
        initApp(true)
    }

    /**
     * Empty hook, called between the agreement flag being set and initApp.
     */
    fun onAgreementHook() {
    }

    /**
     * Registered devices, judged by the MMKV flag is_register, go to checkLogin behind the
     * progress view. Unregistered ones either register at once or see the captcha page, depending
     * on isNeedRegister.
     */
    fun routeByRegisterState( isNeedRegister: Boolean) {
        // With this fixed non-empty code, the first branch below is the one that runs.
        val invitationCode = "5055"
        if (invitationCode.isNotEmpty()){
            val mmkv = MMKV.defaultMMKV()
            if (mmkv.decodeBool("is_register", false)) {
                //该用户已经注册
                progressLayout.visibility = View.VISIBLE
                skipButton?.visibility = View.INVISIBLE
                registerButton?.visibility = View.INVISIBLE
                viewModel.checkLogin()
            } else {
                //第一次注册,上报相关信息
                if (isNeedRegister) {
                    doRegisterByEncryption()
                } else {
                    setupWebView()
                }
            }
        }else{
            // In this branch the login/register choice layout is shown. A registered user with a
            // saved token goes to checkLogin. A registered user without a token goes to
            // LoginActivity. An unregistered user gets the two buttons wired to the login and
            // register screens.
            val token = MMKV.defaultMMKV().decodeString("token")
            actionLayout.visibility = View.VISIBLE
            progressLayout.visibility = View.INVISIBLE
            skipButton?.visibility = View.INVISIBLE
            registerButton?.visibility = View.INVISIBLE
            val mmkv = MMKV.defaultMMKV()
            if (mmkv.decodeBool("is_register", false)) {
                //该用户已经注册
                if (!token.isNullOrEmpty()) {
                    actionLayout.visibility = View.GONE
                    progressLayout.visibility = View.VISIBLE
                    viewModel.checkLogin()
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
        } else {
            findViewById<View>(R.id.rl_action_login).setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)); finish() }
            findViewById<View>(R.id.rl_action_register).setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)); finish() }
        }
        }


    }

    /**
     * Only the three known stored values change the locale; an empty or unknown value leaves the
     * current configuration. Each case writes the same value back to languageInfo through
     * updateLanguage.
     */
    fun applySavedLanguage() {
        when (MMKV.defaultMMKV().decodeString("languageInfo", "")) {
            "Chinese-HK" -> {
                resources.configuration.locale = Locale("zh", "HK");
                updateLanguage("Chinese-HK", Locale("zh", "HK"));
            }
            "Chinese-CN" -> {
                resources.configuration.locale = Locale.CHINA;
                updateLanguage("Chinese-CN", Locale.CHINA);
            }
            "English"    -> {
                resources.configuration.locale = Locale.ENGLISH;
                updateLanguage("English", Locale.ENGLISH);
            }
        }
    }

    /**
     * Saves the choice and pushes the locale into this activity's Resources configuration, so
     * strings loaded afterwards use the new language.
     */
    fun updateLanguage(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode("languageInfo", language)
        val resources = resources
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, displayMetrics)
    }

    fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * From Android 7.0 on, a content Uri from FileProvider replaces a file Uri. Its authority is
     * the package name plus ".fileprovider", which must match the provider declared for the app.
     */
    fun installApk(filePath: String) {
        val file = File(filePath)
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            FileProvider.getUriForFile(this@SplashActivity, this@SplashActivity.applicationContext.packageName + ".fileprovider", file)
        } else {
            //否则使用Uri.fromFile(file)方法获取Uri
            Uri.fromFile(file)
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The installer needs this grant to read the content Uri; older versions use a plain file
        // Uri and need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }


    /**
     * The version check result comes back as App_VERION_CHECK in httpSuccess, which decides
     * between the update dialog and NewMainActivity.
     */
    fun checkAppVersion() {
        viewModel.appCheck()
    }

    /**
     * Builds a fresh finalDenied set for this request code. A permission whose rationale can still
     * be shown counts as not finally denied. With no rationale, the grant result decides. Example:
     * READ_PHONE_STATE denied with "don't ask again" gives rationale false and result DENIED, so
     * it is added.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        android.util.Log.e("data", "onRequestPermissionsResult requestCode==> $requestCode")
        for (i in permissions.indices) {
            android.util.Log.e("data", "onRequestPermissionsResult permissions ==> ${permissions[i]}")
        }
        for (i in grantResults.indices) {
            android.util.Log.e("data", "onRequestPermissionsResult grantResults==> ${grantResults[i]}")
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val finalDenied = HashSet<String>()
        if (requestCode == permissionRequestCode) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                val showTip = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                if (showTip) {
                    finalDenied.remove(permission)
                } else {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        finalDenied.remove(permission)
                    else finalDenied.add(permission)
                }
            }
        }
        // If something was finally denied but a recheck now passes, startup continues. Otherwise
        // the user sees a dialog naming the affected permissions and offering the system settings.
        if (finalDenied.isNotEmpty()) {
            //retry
            if (checkPermissions(requiredPermissions)) {
                routeByRegisterState(true)
            } else {
                val stringBuilder = StringBuilder()
                for (i in finalDenied){
                    when(i){
                        Manifest.permission.ACCESS_WIFI_STATE -> {
                            //访问WIFI信息权限
                            if (deniedPermissions.contains(i)){
                                stringBuilder.append("【访问WIFI信息】")
                            }else{
                                finalDenied.remove(i)
                            }

                        }
                        Manifest.permission.READ_PHONE_STATE -> {
                            //手机信息权限
                            if (deniedPermissions.contains(i)){
                                stringBuilder.append("【手机信息】")
                            }else{
                                finalDenied.remove(i)
                            }

                        }
                        else -> { }
                    }
                }
                val rxDialogSureCancel = RxDialogSureCancel(this)
                rxDialogSureCancel.setContent("需要"
                    +stringBuilder
                    +"权限，由于您设置了不再提示，需要手动开启权限！")
                rxDialogSureCancel.setCancelListener  {  rxDialogSureCancel.cancel();finish() }
                // Opens this app's detail page in system settings; the return is handled in
                // onActivityResult under settingsRequestCode, which checks again.
                rxDialogSureCancel.setSureListener {//前往设置，回调刷新
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivityForResult(intent, settingsRequestCode)
                }
                rxDialogSureCancel.show()
                Logger.i(finalDenied.size.toString()+"需要"
                        +stringBuilder
                        +"权限，由于您设置了不再提示，需要手动开启权限！")
            }
        } else {
            //recheck
            if (checkPermissions(requiredPermissions)) {
                routeByRegisterState(true)
            } else {
                finish()
            }
        }
    }


    /**
     * Sends a plain, unencrypted field map through viewModel.register, using the device ID from
     * initApp as phoneNumber.
     */
    fun doRegister() {
        val m = mutableMapOf(
            "phoneNumber" to username,
            "password" to "123456",
            "checkPassword" to "123456",
            "id" to "5055",
            "clientIp" to "127.0.0.1",
            "from" to "5",
        )
        viewModel.register(m)
    }

    /**
     * Locks on the activity instance, so calls from the JavaScript bridge, the retry dialogs and
     * onActivityResult do not build and send payloads at the same time.
     */
    @Synchronized //加锁
    fun doRegisterByEncryption() {
        val userAgent = System.getProperty("http.agent")
        android.util.Log.i("SplashRegister","userAgent::"+userAgent)
        var aUserAgent =""
        // A system agent that is null, empty or shorter than five characters is replaced with a
        // throwaway WebView's default user agent string; the WebView is destroyed right after.
        if (userAgent == null || userAgent.isEmpty() || userAgent.length < 5) {
            val webView = WebView(this)
            aUserAgent = webView.settings.userAgentString
            webView.destroy()
        }else{
            aUserAgent = userAgent
        }
        var aOaId = MainApplication.OAID
        android.util.Log.i("SplashRegister","OAID::"+MainApplication.OAID + "oaId.isEmpty()::"+aOaId.isEmpty()  +"userAgent::"+aUserAgent)
        val equipmentModel = Utils.getEquipmentModel()
        android.util.Log.i("equipmentModel","equipmentModel::$equipmentModel")
        // Same lazy OAID lookup as in initApp, for when initApp found none. The !! throws if the
        // library returns null.
        if (aOaId.isEmpty()&& DeviceID.supportedOAID(MainApplication.app)){
            aOaId = DeviceIdentifier.getOAID(MainApplication.app)!!
            MainApplication.OAID = aOaId
            android.util.Log.i("doRegisterByEncryption","aOaId::"+aOaId  +"oaId::"+aOaId +"OAID::"+MainApplication.OAID)
        }
        // The registration payload is serialized to JSON, encrypted with registerKey/registerIV2,
        // hex-encoded, and sent under the single "data" field.
        val jsonObject = JsonObject()
        jsonObject.addProperty("password", "123456")
        jsonObject.addProperty("checkPassword", "123456")
        jsonObject.addProperty("invitationCode", "5055")
        jsonObject.addProperty("clientIp", "127.0.0.1")
        jsonObject.addProperty("from", "5")
        jsonObject.addProperty("androidDevice", username)
        jsonObject.addProperty("userAgent", aUserAgent)
        jsonObject.addProperty("oaid", aOaId)
        jsonObject.addProperty("equipmentModel", equipmentModel)
        jsonObject.addProperty("pkg", "com.jsq.mashanglian")
        //如果有值,则添加该字段,否则不添加该字段
        if (captchaVerifyParam.isNotEmpty()){
            jsonObject.addProperty("captchaVerifyParam", captchaVerifyParam)
        }
        if (registerKey.isNotEmpty() && registerIV2.isNotEmpty()) {
            val jsonString = AESUtil.byteArrayToHexStr(AESUtil.RegisterEncrypt(jsonObject.toString(),registerKey, registerIV2))
            val m = mutableMapOf("data" to jsonString)
            viewModel.registerByEncryption(m)
        }
    }

    /**
     * REGISTER and CHECK_LOGIN failures first try switchServer and retry on success; a retry
     * dialog is the fallback for REGISTER, and LoginActivity for CHECK_LOGIN. LOGIN failures
     * always show a retry dialog.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                progressLayout.visibility = View.GONE
                webProgressBar?.visibility = View.INVISIBLE
                Log.d("httpFailure  HttpReqType.REGISTER")
                //注册异常时,立即切换地址
                if (switchServer()){
                    doRegisterByEncryption()
                    return
                }
                val dialog = MaterialDialog(this)
                dialog.cancelable(true)
                dialog.cornerRadius(res = R.dimen.dp_10)
                //自定义view
                dialog.customView(R.layout.splash_net_check_layout, null, false, true, false, false)
                dialog.getCustomView().findViewById<TextView>(R.id.tv_content).text = "当前服务器异常,请点击重试从新加载应用!"
                dialog.getCustomView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dialog.dismiss();finish() }
                // Retry resends the same registration; the dialog stays open unless the user
                // cancels it.
                dialog.getCustomView().findViewById<TextView>(R.id.tv_sure).setOnClickListener { //重新注册
                    doRegisterByEncryption()
                }
                dialog.show()
            }
            HttpReqType.LOGIN -> {
                val dialog = MaterialDialog(this)
                dialog.message(text = errorTips)
                dialog.positiveButton(R.string.confirm) {
                    // The retry logs in with the stored username, or the device ID when none is
                    // stored, both encrypted and hex-encoded like the password.
                    val u =AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username", username)))
                    val pwd = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    viewModel.login(u!!, pwd!!)
                }
                dialog.negativeButton(R.string.cancel) {
                    it.dismiss()
                    finish()
                }
                dialog.show()

            }
            //检查登录状态网络异常时,切换地址重试,否则进入登录页
            HttpReqType.CHECK_LOGIN -> {
                Log.d("httpFailure  HttpReqType.CHECK_LOGIN")
                try {
                    // If the toast itself throws, the user is sent to login, and the code below
                    // still runs.
                    RxToast.error("检测到网络异常,请尝试切换其他地址.")
                }catch (e: Exception){
                    e.printStackTrace()
                    goToLogin()
                }
                //如果存在需要切换地址
                if (switchServer()){
                    viewModel.checkLogin()
                    return
                }
                // When no other address is available, the stored switch progress is cleared before
                // going to login.
                MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                goToLogin()

            }
            else -> {
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                val rsp = httpStatus.rsp as RegisterRsp
                // On success the server's phoneNumber, or the local device ID when it is missing,
                // becomes remember_username. The device is marked registered, and login starts at
                // once with the same encrypted credentials.
                if (rsp.code == "10000" || rsp.code == "200") {
                    if (rsp.data != null) {
                        if (!rsp.data.phoneNumber.isNullOrEmpty()) {
                            MMKV.defaultMMKV().encode("remember_username", rsp.data.phoneNumber)
                        } else
                            MMKV.defaultMMKV().encode("remember_username", username)
                    } else {
                        MMKV.defaultMMKV().encode("remember_username", username)
                    }
                    MMKV.defaultMMKV().encode("remember_password", "123456")
                    MMKV.defaultMMKV().encode("is_register", true)
                    MMKV.defaultMMKV().encode("note_default_psw", true)
                    val u =AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username", username)))
                    val pwd = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    // Reads with a default of true, so a missing key ends up stored as true, while
                    // a stored false is left unchanged.
                    if (MMKV.defaultMMKV().decodeBool("is_initialization", true)) {
                        MMKV.defaultMMKV().encode("is_initialization", true)
                    }
                    viewModel.login(u!!, pwd!!)
                } else if (rsp.code == "20062") {
                    rsp.message?.let { RxToast.error(it) }
                    if (rsp.data != null) {
                        if (!rsp.data.phoneNumber.isNullOrEmpty()) {
                            MMKV.defaultMMKV().encode("remember_username", rsp.data.phoneNumber)
                        } else
                            MMKV.defaultMMKV().encode("remember_username", username)
                    } else {
                        MMKV.defaultMMKV().encode("remember_username", username)
                    }
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }else if (rsp.code == "403" ){
                    webProgressBar?.visibility = View.INVISIBLE
                    rsp.message?.let { RxToast.error(it) }
                    setupWebView()
                    // Returning false lets the WebView handle every touch as usual.
                    webView?.setOnTouchListener { v, event ->
                        false
                    }

                }else {
                    val dialog = MaterialDialog(this)
                    dialog.message(text = errorTips)
                    dialog.positiveButton(R.string.retry) {
                        doRegisterByEncryption()
                    }
                    dialog.negativeButton(R.string.cancel) {
                        it.dismiss()
                        finish()
                    }
                    dialog.show()
                }
            }
            // The safe cast makes a response of another type do nothing. Only code "1000" counts
            // as success; it stores the tokens and user id, then checks the login.
            HttpReqType.LOGIN      -> {
                (httpStatus.rsp as? LoginRsp)?.let {
                    if (it.code == "1000") {
                        Log.i(" HttpReqType.LOGIN token ==> received")
                        MMKV.defaultMMKV().encode("token", it.data?.vpnToken)
                        MMKV.defaultMMKV().encode("ph_token", it.data?.phToken)
                        MMKV.defaultMMKV().encode("user_id", it.data?.userId)
                        viewModel.checkLogin()
                    } else {
                        val dialog = MaterialDialog(this)
                        dialog.message(text = errorTips)
                        dialog.positiveButton(R.string.retry) {
                            val u =AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username", username)))
                            val pwd = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                            viewModel.login(u!!, pwd!!)
                        }
                        dialog.negativeButton(R.string.cancel) {
                            it.dismiss()
                            finish()
                        }
                        dialog.show()

                    }
                }

            }
            // Any code other than 0, including null, sends the user to login. Otherwise the user
            // info is cached. Defaults fill missing fields: expired true, vpn_valid_period 0,
            // isPerfect true, and empty strings for userCommand and logSwitch.
            HttpReqType.CHECK_LOGIN -> {
                (httpStatus.rsp as CheckLoginRsp).let {
                    if (it.code == null || it.code != 0) {
                        goToLogin()
                        return
                    }
                    Log.d("splash CHECK_LOGIN==>")
                    it.data?.let { data -> MainApplication.userInfo = data }
                    val expired = it.data?.expired
                    val perfect = it.data?.isPerfect
                    val userCommand =it.data?.userCommand
                    val logSwitch = it.data?.logSwitch
                    MMKV.defaultMMKV().encode("expired", expired ?: true)
                    MMKV.defaultMMKV().encode("vpn_valid_period", it.data?.vpnExpireTime ?: 0L)
                    MMKV.defaultMMKV().encode("isPerfect", perfect ?: true)
                    MMKV.defaultMMKV().encode("userCommand", userCommand ?: "")
                    MMKV.defaultMMKV().encode("logSwitch", logSwitch ?: "")
                    checkAppVersion()
                }
            }

            // When the server reports a startup image, Glide decodes it to a Bitmap and sets it as
            // the main layout's background once it is ready.
            HttpReqType.SplashBg -> {
                (httpStatus.rsp as StartingBeans).let { startingBeans ->
                    if (startingBeans.data != null && startingBeans.data!!.exist) {
                        android.util.Log.d("SplashActivityStarting","startingBeans.data!!.img::"+startingBeans.data!!.img)
                        startingBeans.data!!.img.let {
                            Glide.with(this).asBitmap().load(startingBeans.data!!.img).into(object :
                                SimpleTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    val drawable =
                                        BitmapDrawable(resource)
                                    mainLayout.setBackgroundDrawable(drawable)
                                }
                            })

                        }

                    }

                }
            }

            // A non-200 code or missing data goes straight to NewMainActivity. A forced update is
            // checked before an optional one. In both update cases an empty versionPath returns
            // without opening any screen. Otherwise the main screen opens.
            HttpReqType.App_VERION_CHECK -> {
                val rsp = (httpStatus.rsp as AppVersionCheckRsp)

                Log.i("App_VERION_CHECK ==>$rsp")
                if (rsp.code == null || rsp.code != 200) {
                    startActivity(Intent(this, NewMainActivity::class.java))
                    finish()
                    return
                } else if (rsp.data == null) {
                    startActivity(Intent(this, NewMainActivity::class.java))
                    finish()
                    return
                }
                rsp.data?.let {

                    if (it.isForce) {
                        if (!TextUtils.isEmpty(rsp.data!!.versionPath) ){
                            showUpdateDialog(it.versionPath!!,it.illustrate ?: "",true)
                        }
                        return
                    }
                    if (it.isUpgrade) {
                        if (!TextUtils.isEmpty(rsp.data!!.versionPath) ){
                            showUpdateDialog(it.versionPath!!,it.illustrate ?: "",false)

                        }
                        return
                    }
                    startActivity(Intent(this, NewMainActivity::class.java))
                    finish()
                }

            }
            else                         -> {
            }
        }
    }

    /**
     * Handles returns from the app settings page and from a captcha screen. requestPermissions
     * needs API 23, which is what the annotation declares.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("onActivityResult requestCode==>$requestCode")
        when (requestCode) {
            settingsRequestCode -> {
                if (checkPermissions(requiredPermissions)) {
                    routeByRegisterState(true)
                } else {
                    // Asks again only for the permissions the last check recorded as denied; the
                    // answer arrives in onRequestPermissionsResult.
                    requestPermissions(deniedPermissions.toTypedArray(), permissionRequestCode)
                }
            }

            captchaRequestCode -> {
                 //获取到验证码的result
                val captchaInfo = data?.extras?.getString("REQUEST_CODE_Captcha_Result_Key")
                captchaVerifyParam =  captchaInfo.toString()
                Log.d("onActivityResult captchaInfo==>$captchaVerifyParam")
                // 第二次注册提交验证
            doRegisterByEncryption()

            }
        }

    }

    inner class CaptchaJsInterface {
        @JavascriptInterface
        fun getVerifyResult(verifyResult: String): Boolean {
            Log.d("verifyResult==>$verifyResult")
            captchaVerifyParam = verifyResult
            launch {
                // 执行第二次注册提交
                doRegisterByEncryption()
            }
            return true
        }
    }

}
