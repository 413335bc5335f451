/*
 * Runs the sign-in screen. onClick validates the typed account, stores remember-me choices in
 * MMKV, AES-encrypts username, password and MainApplication.OAID to hex and passes them to
 * LoginAtyVM.login. Results come back through httpLoading, httpFailure and httpSuccess, keyed by
 * HttpReqType. A LOGIN success saves the tokens and chains into checkLogin, whose success saves
 * account state and opens NewMainActivity. Failures call switchServer and resend the same request,
 * or offer a process restart. Separately, upgradeVersion in onCreate can lead to showUpdateDialog,
 * a download through SplashAtyVM and installApk. The callback classes in this package write
 * registerUrl and kefuUrl.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.jakewharton.processphoenix.ProcessPhoenix
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.LoginAtyVM
import com.galdalio.clash.vm.SplashAtyVM
import com.galdalio.clash.webview.CustomerServiceWebView
import java.io.File
import kotlinx.coroutines.async
import com.pelvarel.vpn.common.log.Log as VpnLog

/**
 * Acts as its own click listener: onClick dispatches the login, register, forgot-password and kefu
 * views by id.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    private lateinit var loginViewMode: LoginAtyVM
    private lateinit var splashAtyVM: SplashAtyVM
    private lateinit var usernameEt: EditText
    private lateinit var passwordEt: EditText
    private lateinit var usernameErrorTv: TextView
    private lateinit var passwordErrorTv: TextView
    /**
     * Created on the first showLoadingDialog call and reused afterwards. It stays null until then,
     * which dismissLoading tolerates.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private lateinit var rememberPasswordCB: CheckBox
    private lateinit var userAgreementCB: CheckBox
    /**
     * Assigned in onClick just before login is sent, and saved as remember_username on LOGIN
     * success. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var loginUserName: String
    /**
     * Hex strings of the last encrypted login inputs. They are kept so httpFailure can resend the
     * identical request after a server switch without reading the fields again.
     */
    private var encryptedUsername: String = ""
    private var encryptedPassword: String = ""
    private var encryptedOaid: String = ""
    /**
     * Filled by the register callbacks. While it is non-empty, tv_register opens this address in a
     * viewer instead of RegisterActivity.
     */
    var registerUrl: String = ""
    /**
     * Filled by the kefu callbacks with the last address they opened.
     */
    var kefuUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_activity_login)
        val content   = this.findViewById<ViewGroup>(android.R.id.content)
        val contentView = content.getChildAt(0)
        this.setupUI(contentView)
        loginViewMode = ViewModelProvider(this).get(LoginAtyVM::class.java)
        splashAtyVM = ViewModelProvider(this).get(SplashAtyVM::class.java)

        // Runs before upgradeVersion so that observation of loginViewMode is in place when the
        // version check is fired. Its reply is handled in the GETAPPVERION branch of httpSuccess.
        observe(this, loginViewMode)

        initViews()

        loginViewMode.upgradeVersion()
    }

    /**
     * Used by login validation to move focus to the field that failed and toggle the soft
     * keyboard.
     */
    private fun focusInput(editText: EditText) {
        editText.requestFocus()
        val imm =
            editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Cancels the loading dialog only if it exists and is showing, so repeated calls on the same
     * path do nothing extra.
     */
    private fun dismissLoading() {
        rxDialogShapeLoading?.let {
            if (it.isShowing) {
                it.cancel()
            }
        }
    }

    private fun initViews() {
        // An account passed in as bind_account wins over the remembered username. A null or empty
        // extra falls back to remember_username: with no extra and a stored "user01", the field
        // shows "user01".
        val bindAccount = intent.getStringExtra("bind_account")
        val username = MMKV.defaultMMKV().decodeString("remember_username")
        var userNameForFill: String? = bindAccount
        if (TextUtils.isEmpty(bindAccount)) {
            userNameForFill = username
        }
        // This value is missing when remember-me was off, in which case setText(null) leaves the
        // password field empty.
        val password = MMKV.defaultMMKV().decodeString("remember_password")
        usernameEt = findViewById<EditText>(R.id.et_username)
        usernameEt.setText(userNameForFill)
        passwordEt = findViewById<EditText>(R.id.et_password)
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEt.setText(password)
        usernameErrorTv = findViewById<TextView>(R.id.tv_username_error)
        passwordErrorTv = findViewById<TextView>(R.id.tv_password_error)

        // Defaults to true, so remember-me starts ticked until the user clears it once.
        val isChecked  = MMKV.defaultMMKV().decodeBool("remember_is_checked", true)
        rememberPasswordCB =
            findViewById<CheckBox>(R.id.cb_remember_password)
        //记住密码默认勾选
        if(!isChecked){
            rememberPasswordCB.setTextColor(Color.parseColor("#828282"))
        }else{
            rememberPasswordCB.setTextColor(Color.parseColor("#828282"))
        }
        rememberPasswordCB.isChecked = isChecked
        // Unticking deletes the stored password at once, not at the next login, and keeps the
        // remembered username. The lambda's isChecked shadows the outer value.
        rememberPasswordCB.setOnCheckedChangeListener { _, isChecked ->
            if(!isChecked){
                MMKV.defaultMMKV().removeValueForKey("remember_password")
                MMKV.defaultMMKV().encode("remember_is_checked", false)
                rememberPasswordCB.setTextColor(Color.parseColor("#4F4F4F"))
            }else{
                MMKV.defaultMMKV().encode("remember_is_checked", true)
                rememberPasswordCB.setTextColor(Color.parseColor("#4F4F4F"))
            }
        }
        //用户协议默认不勾选
        val isAgreementChecked  = MMKV.defaultMMKV().decodeBool("user_agreement_is_checked")
        userAgreementCB =
            findViewById<CheckBox>(R.id.cb_user_agreement)
        if(!isAgreementChecked){
            userAgreementCB.setTextColor(Color.parseColor("#828282"))
        }else{
            userAgreementCB.setTextColor(Color.parseColor("#4F4F4F"))
        }
        userAgreementCB.isChecked = isAgreementChecked
        userAgreementCB.setOnCheckedChangeListener { _, isChecked ->
            if(!isChecked){
                MMKV.defaultMMKV().encode("user_agreement_is_checked", false)
                userAgreementCB.setTextColor(Color.parseColor("#828282"))
            }else{
                MMKV.defaultMMKV().encode("user_agreement_is_checked", true)
                userAgreementCB.setTextColor(Color.parseColor("#4F4F4F"))
            }
        }


        initUserAgreementView(userAgreementCB)


        //隐藏密码、查看密码
        findViewById<CheckBox>(R.id.cb_password_hide)
            .setOnCheckedChangeListener(PasswordVisibilityListener())
        //点击事件
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_kefu).setOnClickListener(this)
        if (Utils.isHarmonyOs()) {
            findViewById<TextView>(R.id.tv_hongmeng_tip).visibility = View.VISIBLE
        }
        if ("5055".isEmpty()) {
            findViewById<TextView>(R.id.tv_tip_default_psw).visibility = View.GONE
        }
    }

    /**
     * Keeps a single dialog: a later call only swaps the message, so a LOGIN request followed by
     * CHECK_LOGIN stays under one continuous dialog.
     */
    private fun showLoadingDialog(msg: String) {
        val progressDialog = rxDialogShapeLoading ?: RxDialogShapeLoading(this).also {
            rxDialogShapeLoading = it
        }
        progressDialog.setMessage(msg)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }


    /**
     * Turns R.string.AgreeAgreement into text with two ClickableSpan ranges, one opening the
     * privacy agreement and one the user agreement. The ranges are fixed character offsets per
     * language, so they must be kept in step with the string resource. An end offset past the text
     * length makes setSpan throw IndexOutOfBoundsException. Callers must pass a non-null view,
     * since every branch dereferences it with !!.
     */
    fun initUserAgreementView(textView: TextView?) {
        val applicationContextConfiguration = getResources().getConfiguration()
        val newLocal = applicationContextConfiguration.locale
        // Read from the resource configuration: "en" selects the English offsets, and any other
        // language code, such as "zh", selects the short ones.
        val language = newLocal.language
        // 创建一个SpannableString对象
        if (language == "en") {
            val builder: SpannableStringBuilder = SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            // The privacy range is 5..24 of the English text. A tap adds a background highlight
            // over the same range, re-sets the text so the highlight shows, then opens
            // AgreementAndPrivacyActivity with agreement=privacy_agreement.
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(tv: View) {
                    val blueSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    builder.setSpan(blueSpan, 5, 24, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    textView!!.setText(builder)
                    val intent = Intent(
                        this@LoginActivity,
                        AgreementAndPrivacyActivity::class.java
                    )
                    intent.putExtra("agreement", "privacy_agreement")
                    startActivity(intent)
                }
            }, 5, 24, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

            // The user agreement range runs from offset 27 to the end of the text, so its end
            // tracks the length of the resource string.
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(tv: View) {
                    val blueSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    builder.setSpan(
                        blueSpan,
                        27,
                        resources.getString(R.string.AgreeAgreement).length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    textView!!.setText(builder)
                    val intent = Intent(
                        this@LoginActivity,
                        AgreementAndPrivacyActivity::class.java
                    )
                    intent.putExtra("agreement", "user_agreement")
                    startActivity(intent)
                }
            }, 27, resources.getString(R.string.AgreeAgreement).length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            textView!!.setText(builder)

            //设置TextView可以点击
            textView!!.setMovementMethod(LinkMovementMethod.getInstance())
        } else {
            val builder: SpannableStringBuilder = SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            // Non-English offsets are 2..8 for the privacy agreement and 9..15 for the user
            // agreement, with the same highlight-then-open behaviour as the English branch.
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(tv: View) {
                    val blueSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    builder.setSpan(blueSpan, 2, 8, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    textView!!.setText(builder)
                    val intent = Intent(
                        this@LoginActivity,
                        AgreementAndPrivacyActivity::class.java
                    )
                    intent.putExtra("agreement", "privacy_agreement")
                    startActivity(intent)
                }
            }, 2, 8, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(tv: View) {
                    val blueSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    builder.setSpan(blueSpan, 9, 15, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    textView!!.setText(builder)
                    val intent = Intent(
                        this@LoginActivity,
                        AgreementAndPrivacyActivity::class.java
                    )
                    intent.putExtra("agreement", "user_agreement")
                    startActivity(intent)
                }
            }, 9, 15, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            textView!!.setText(builder)

            //设置TextView可以点击
            textView!!.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }

    /**
     * LOGIN and CHECK_LOGIN share one loading message. Other request types, such as the version
     * check, show no dialog here.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            showLoadingDialog(resources.getString(R.string.LoggingIn))
        }else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            showLoadingDialog(resources.getString(R.string.LoggingIn))
        }
    }

    /**
     * Recovery differs by step. A failed LOGIN waits for SplashHelper.getHostWithFallback before
     * switching servers and keeps the loading dialog up. A failed CHECK_LOGIN cancels the dialog
     * at once and switches immediately.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            SplashHelper(splashAtyVM).getHostWithFallback {
                // When switchServer reports true, the same saved ciphertexts are resent, so the
                // retry needs no new input. A false result leads to the dialog below.
                val switched = this@LoginActivity.switchServer()
                if (switched) {
                    loginViewMode.login(
                        encryptedUsername,
                        encryptedPassword,
                        encryptedOaid
                    )
                } else {
                    val dialog = MaterialDialog(this)
                    dialog.cornerRadius(null, R.dimen.dp_30)
                    dialog.customView(
                        R.layout.lunxunback_view_layout,
                        null,
                        false,
                        true,
                        false
                    )

                    // Close clears the loading dialog that stayed up through the failed LOGIN,
                    // then closes the prompt.
                    dialog.getCustomView().findViewById<TextView>(R.id.tvClose)
                        .setOnClickListener {
                            hideLoading()
                            dismissLoading()
                            dialog.dismiss()
                        }
                    // The renewal button removes MMKV_KEY_Switch_Finsh_Set and relaunches the
                    // whole process through ProcessPhoenix, so the app starts again without that
                    // key.
                    dialog.getCustomView().findViewById<TextView>(R.id.tvRenewal)
                        .setOnClickListener {
                            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                            ProcessPhoenix.triggerRebirth(this)
                        }
                    dialog.show()
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            rxDialogShapeLoading?.let {
                if (it.isShowing) {
                    it.cancel()
                }
            }
            Log.e("LoginActivity", resources.getString(R.string.LoginException)+httpStatus.msg)
            // Only checkLogin is repeated after a switch. Login is not resent, because its tokens
            // were already stored in the LOGIN success branch.
            val switched = super.switchServer()
            if (switched) {
                loginViewMode.checkLogin()
            } else {
                val dialog = MaterialDialog(this)
                dialog.cornerRadius(null, R.dimen.dp_30)
                dialog.customView(
                    R.layout.lunxunback_view_layout,
                    null,
                    false,
                    true,
                    false
                )

                dialog.getCustomView().findViewById<TextView>(R.id.tvClose)
                    .setOnClickListener {
                        dialog.dismiss()
                    }
                dialog.getCustomView().findViewById<TextView>(R.id.tvRenewal)
                    .setOnClickListener {
                        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                        ProcessPhoenix.triggerRebirth(this)
                    }
                dialog.show()
            }

        }

    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            val rsp = httpStatus.rsp
            VpnLog.d("HttpReqType.LOGIN rsp==>$rsp")
            if (rsp is LoginRsp) {
                // A LOGIN reply succeeds only when code is the string "1000". The tokens and user
                // id are then stored, and checkLogin follows while the loading dialog stays open.
                if (rsp.code == "1000") {
                    MMKV.defaultMMKV()
                        .encode("token", rsp.data?.vpnToken)
                    MMKV.defaultMMKV()
                        .encode("ph_token", rsp.data?.phToken)
                    MMKV.defaultMMKV().encode("user_id", rsp.data?.userId)
                    // The username is written on success even with remember-me off, so the next
                    // launch pre-fills it.
                    MMKV.defaultMMKV().encode("remember_username", loginUserName)
                    MMKV.defaultMMKV().encode("is_register", true)
                    loginViewMode.checkLogin()
                } else {
                    dismissLoading()
                    // Shown as the code in parentheses plus the server message, or
                    // R.string.LoginFailed when the message is null or empty. For example, code
                    // "2001" with no message gives "(2001)" followed by that string.
                    val errorStr = "(" + rsp.code + ")" + if (rsp.message != null && rsp.message!!.isNotEmpty()) rsp.message else resources.getString(
                        R.string.LoginFailed)
                    RxToast.error(errorStr, Toast.LENGTH_LONG)
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            dismissLoading()
            val rsp = httpStatus.rsp
            if (rsp is CheckLoginRsp) {
                // A null code counts as a failure, like any non-zero one. For example, code 5 with
                // a null msg shows "(5)" plus R.string.CheckLoginFailure.
                if (rsp.code == null || rsp.code != 0) {
                    dismissLoading()
                    val errorStr = "(" + rsp.code + ")" + if (rsp.msg != null && rsp.msg!!.isNotEmpty()) rsp.msg else resources.getString(
                        R.string.CheckLoginFailure)
                    RxToast.error(errorStr, Toast.LENGTH_LONG)
                } else {
                    if (rsp.data != null) {
                        MainApplication.setUserInfo(rsp.data!!)
                    }
                    // A null data still leads to NewMainActivity, with these fallbacks: expired
                    // true, vpn_valid_period 0, isPerfect true and an empty userCommand.
                    val expired = rsp.data?.expired
                    val isPerfect = rsp.data?.isPerfect
                    val userCommand = rsp.data?.userCommand
                    MMKV.defaultMMKV().encode("expired", expired?:true)
                    MMKV.defaultMMKV().encode("vpn_valid_period", rsp.data?.vpnExpireTime?:0L)
                    MMKV.defaultMMKV().encode("isPerfect", isPerfect ?: true)
                    MMKV.defaultMMKV().encode("userCommand", userCommand?:"")
                    gotoMainActivity()
                }
            }
        }else if (httpStatus.reqType == HttpReqType.GETAPPVERION){
            val appVersionCheckRsp = httpStatus.rsp as AppVersionCheckRsp

            VpnLog.i("App_VERION_CHECK ==>$appVersionCheckRsp")
            // Here code 200 marks success, unlike the string "1000" of LOGIN and the 0 of
            // CHECK_LOGIN. isForce is checked before isUpgrade, so a forced update wins. An empty
            // versionPath shows no dialog in either case.
            if (appVersionCheckRsp.code == 200){
                val data = appVersionCheckRsp.data

                if (data != null){
                    if (data.isForce){
                        if (!TextUtils.isEmpty(data.versionPath))
                            showUpdateDialog(data.versionPath!!,data.illustrate ?: "",true)

                    }else if (data.isUpgrade){
                        if (!TextUtils.isEmpty(data.versionPath))
                            showUpdateDialog(data.versionPath!!,data.illustrate ?: "",false)

                    }
                }

            }
        }

    }

    /**
     * State for the dialog's ok button lives in the locals below and is fresh for each call. The
     * first tap starts the download; taps while isDowning only show a toast; a tap after finish
     * reinstalls the saved path without downloading again; error clears isDowning so the next tap
     * retries. An empty url returns early with a toast.
     */
    fun showUpdateDialog(url:String,illustrate:String,isForce:Boolean){
        if (TextUtils.isEmpty(url)){
            RxToast.error(resources.getString(R.string.downloadEmpty))
            return
        }
        var ills:String = ""
        if (TextUtils.isEmpty(illustrate)){
            ills = resources.getString(R.string.NewVersion)
        }else{
            ills = illustrate
        }


        var isdown: Boolean = false
        var path: String = ""
        var isDowning: Boolean = false
        val mDialogAppVersion = DialogAppVersion(this,
            ills,url,isForce,
            object : DialogAppVersion.OnClickListener {
                override fun ok(tv_down: TextView,pb_down: ProgressBar) {
                    if (isdown) {
                        installApk(path)
                        return
                    }
                    if (isDowning) {
                        RxToast.info(resources.getString(R.string.downloading))
                        return
                    }
                    isDowning = true;
                    splashAtyVM.downLoadFile(url, object : DownLoadListener {
                        @SuppressLint("SetTextI18n")
                        override fun loading(progress: Int) {
                            // lifecycleScope runs on the main dispatcher, so the progress bar and
                            // label are updated on the UI thread whichever thread reports
                            // progress. The work is also cancelled with the activity.
                            lifecycleScope.async {
                                pb_down.setProgress(progress);
                                tv_down.setText(resources.getString(R.string.download) + progress + "%")
                            }

                        }

                        // The path is recorded before installing, so a later ok tap can reinstall
                        // without a second download.
                        override fun finish(filePath: String) {
                            VpnLog.d("down finish path==>$filePath")
                            isdown = true;
                            path = filePath;
                            installApk(path);

                        }

                        override fun error(msg: String) {
                            VpnLog.d("down error msg==>$msg")
                            isDowning = false
                        }

                    });


                }

                override fun cancel() {

                }

            });
        mDialogAppVersion.show();
    }

    /**
     * finish removes the login screen from the back stack, so pressing back in NewMainActivity
     * does not return here.
     */
    fun gotoMainActivity() {
        val intent = Intent(this@LoginActivity, NewMainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * From API 24 a file URI cannot be handed to another app. The APK is therefore shared through
     * FileProvider, with authority packageName + ".fileprovider", which must match the provider
     * declared for the app, plus a read grant. Older versions pass a plain file URI. Assigning
     * flags replaces any earlier ones before the grant is added.
     */
    fun installApk(filePath: String) {
        var file: File = File(filePath)
        var apkUri: Uri? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
        } else {
            apkUri = Uri.fromFile(file);
        }
        var install = Intent(Intent.ACTION_VIEW)
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");

        install.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(install)
    }

    /**
     * Request code 1 returns credentials in its extras and fills both fields. A null data Intent
     * leaves the fields unchanged, while missing extras set them empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            1 ->{
                if (data!=null){
                    usernameEt.setText(data.extras?.getString("username"))
                    passwordEt.setText(data.extras?.getString("password"))
                }
            }
        }


    }

    /**
     * The login branch validates in this order: blank username, CommonUtils.checkUsername, blank
     * password. Each failure shows its error text under the field, focuses it and stops, and a
     * passing check hides the error again. Both inputs are trimmed first, so "  user01 " is sent
     * as "user01".
     */
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.tv_login -> {
                    val username =
                        findViewById<EditText>(R.id.et_username).text.toString().trim()
                    if (username.isBlank()) {
                        usernameErrorTv.visibility = View.VISIBLE
                        usernameErrorTv.text = getString(R.string.please_input_username)
                        focusInput(usernameEt)
                        return
                    }
                    if (!CommonUtils.checkUsername(username)) {
                        usernameErrorTv.visibility = View.VISIBLE
                        usernameErrorTv.text = getString(R.string.username_input_error)
                        focusInput(usernameEt)
                        return
                    }
                    usernameErrorTv.visibility = View.INVISIBLE
                    usernameErrorTv.text = ""

                    val password =
                        findViewById<EditText>(R.id.et_password).text.toString().trim()
                    if (password.isBlank()) {
                        passwordErrorTv.visibility = View.VISIBLE
                        passwordErrorTv.text = getString(R.string.please_input_password)
                        focusInput(passwordEt)
                        return
                    }
                    passwordErrorTv.visibility = View.INVISIBLE
                    passwordErrorTv.text = ""

                    // Remember-me choices are saved before the agreement check, so they persist
                    // even when the login is not sent.
                    if (rememberPasswordCB.isChecked) {
                        MMKV.defaultMMKV()
                            .encode("remember_username", username)
                        MMKV.defaultMMKV()
                            .encode("remember_password", password)
                        MMKV.defaultMMKV()
                            .encode("remember_is_checked", true)
                    } else {
                        MMKV.defaultMMKV().removeValueForKey("remember_password")
                        MMKV.defaultMMKV().encode("remember_is_checked", false)
                    }

                    if (TextUtils.isEmpty(username)) {
                        return
                    }


                    // The ciphertexts are kept in fields for the retry in httpFailure. They and
                    // loginUserName are set even if the agreement check below stops the request.
                    encryptedUsername = AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                    encryptedPassword = AESUtil.byteArrayToHexStr(AESUtil.encrypt(password))
                    Log.d("OALD","OAID.....::"+MainApplication.OAID)
                    encryptedOaid = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MainApplication.OAID))
                    loginUserName = username
                    //判断用户协议是否选中

                    if(!userAgreementCB.isChecked){
                        RxToast.warning(resources.getString(R.string.ReadAgreement))
                        return
                    }
                    loginViewMode.login(
                        encryptedUsername,
                        encryptedPassword,
                        encryptedOaid
                    )
                }
                R.id.tv_register -> {
                    // Without a resolved register address, the in-app RegisterActivity opens and
                    // this screen finishes. Otherwise the address from a register callback opens
                    // in a viewer and this screen stays.
                    if(TextUtils.isEmpty(registerUrl)){
                        val intent = Intent(applicationContext, RegisterActivity::class.java)
                        this.startActivity(intent)
                        this.finish()
                    }else{
                        val intent : Intent  = Intent(Intent.ACTION_VIEW, Uri.parse(registerUrl))
                        startActivity(intent)
                    }

                }
                R.id.tv_kefu -> {
                    val intent : Intent= Intent(this, CustomerServiceWebView::class.java)
                    startActivity(intent)
                }
                R.id.tv_forget_pwd -> {
                    val intent = Intent(applicationContext, ForGetPwdActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    companion object {
        const val REGISTER_TO_LOGIN_RESULT_CODE = 2
    }


    /**
     * Swaps between plain text and the big-dot mask. The cursor is put back at the end afterwards,
     * so typing continues after the last character.
     */
    inner class PasswordVisibilityListener :CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if(isChecked){
                findViewById<EditText>(R.id.et_password)
                    .transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<EditText>(R.id.et_password).setSelection(findViewById<EditText>(R.id.et_password).text.length)
            }else{
                findViewById<EditText>(R.id.et_password).transformationMethod = PasswordTransformationMethodBigDot()
                findViewById<EditText>(R.id.et_password).setSelection(findViewById<EditText>(R.id.et_password).text.length)
            }
        }

    }

}
