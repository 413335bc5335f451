/*
 * Runs the sign-up screen: the user enters a phone number or e-mail, requests an SMS code, types a
 * password twice and submits. onCreate inflates the layout and wires the views in initViews. It
 * then asks a ClashManager client, using the package signing hash, for a register key and IV, and
 * only after that creates RegisterAtyVM. Clicking register checks the code and inputs, builds a
 * JSON payload with device details, encrypts it with that key and IV, and sends it as hex. Results
 * arrive in httpLoading, httpSuccess and httpFailure, which switch on the request type, and a
 * successful sign-up stores the account in MMKV and opens LoginActivity.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class RegisterActivity : BaseActivity(), View.OnClickListener {
    /**
     * Each view handle below is assigned in initViews, so no member may touch them before onCreate
     * has called it.
     */
    private lateinit var usernameEt: EditText
    private lateinit var passwordEt: EditText
    private lateinit var passwordEt_check: EditText
    private lateinit var usernameErrorTv: TextView
    private lateinit var passwordErrorTv: TextView
    /**
     * username, password and password_check are written as side effects of validateInputs, and
     * onClick reads them right after it returns true.
     */
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var password_check: String
    private lateinit var tv_sms_code: TextView
    private lateinit var et_sms_code: EditText
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    /**
     * Holds the last trimmed account text sent for an SMS code; it stays empty until the SMS label
     * is first clicked.
     */
    private  var account = ""
    private lateinit var registerAtyVM: RegisterAtyVM
    /**
     * Stays null until the first confirmed SMS send; onDestroy cancels it so that no tick updates
     * views after the screen is gone.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * registerKey and registerIv stay empty unless onCreate gets them from the service client, and
     * registration is sent only when both are non-empty.
     */
    private var registerKey = ""
    private var registerIv = ""


    private fun showSoftKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm =
            editText.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the keyboard's current state rather than forcing it open, so
        // calling this while the keyboard is already showing can close it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }
    private fun initViews() {
        usernameEt = findViewById(R.id.et_username)
        passwordEt = findViewById(R.id.et_password)
        passwordEt_check = findViewById(R.id.et_password_check)
        // Both password fields start masked with the big-dot transform, the same one the toggle
        // listener restores when its box is unchecked.
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEt_check.transformationMethod = PasswordTransformationMethodBigDot()
        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)
        tv_sms_code = findViewById(R.id.tv_sms_code)
        et_sms_code = findViewById(R.id.et_sms_code)
        rxDialogShapeLoading = RxDialogShapeLoading(this)

        // Request an SMS code for the entered phone number or e-mail
        tv_sms_code.setOnClickListener {
            account = usernameEt.text.trim().toString()
            // Either a valid e-mail or a valid phone number is accepted; anything else gets a
            // warning toast and no request is made.
            if( ( !Utils.isEmail(account)) &&(!Utils.isPhoneNumber(account))) {
                val msg: String = resources.getString(R.string.phoneOrEmail)
                RxToast.warning(msg)
            }else {
                // registerAtyVM is assigned in onCreate only after initViews returns, which works
                // because clicks cannot be delivered until onCreate has finished.
                registerAtyVM.getSMSCode(account)
            }
        }

        // Both checkboxes share one listener class, which tells them apart by view id.
        findViewById<CheckBox>(R.id.cb_password_hide)
            .setOnCheckedChangeListener(PasswordToggleListener())
        findViewById<CheckBox>(R.id.cb_password_hide_check)
            .setOnCheckedChangeListener(PasswordToggleListener())
        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
    }

    /**
     * Inner listener class for password visibility toggle
     */
    inner class PasswordToggleListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // A null button or any other id falls through the when and changes nothing.
            when (buttonView?.id) {
                R.id.cb_password_hide -> {
                    // Checked shows plain text; unchecked installs a new big-dot transform instead
                    // of reusing the earlier instance.
                    passwordEt.transformationMethod = if (isChecked) {
                        HideReturnsTransformationMethod.getInstance()
                    } else {
                        PasswordTransformationMethodBigDot()
                    }
                }

                R.id.cb_password_hide_check -> {
                    passwordEt_check.transformationMethod = if (isChecked) {
                        HideReturnsTransformationMethod.getInstance()
                    } else {
                        PasswordTransformationMethodBigDot()
                    }
                }
            }
        }
    }

    private  fun countDown(){
        // The label is disabled for the whole countdown, so a second code cannot be requested
        // until onFinish turns it back on.
        tv_sms_code.isEnabled = false
        countDownTimer =object : CountDownTimer(60000,1000){
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates the time, so 59999 ms left reads "59 S" and the last
                // tick before onFinish reads "1 S" or "0 S".
                tv_sms_code.text = (millisUntilFinished/1000).toString() +" S"
            }
            override fun onFinish() {
                tv_sms_code.isEnabled = true
                tv_sms_code.text = resources.getString(R.string.ObtainVerificationCode)
            }

        }.start()
    }

    /**
     * Validates username, password and password confirmation, showing an error on the first failure
     */
    fun validateInputs(): Boolean {
        // Validate username
        username = usernameEt.text.toString().trim()
        // Checks run in order and stop at the first failure, so at most one error message is shown
        // and later fields are not read.
        if (username.isBlank()) {
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.text = getString(R.string.please_input_username)
            showSoftKeyboard(usernameEt)
            return false
        }

        // The allowed username format is whatever CommonUtils.checkUsername accepts; a blank value
        // is rejected earlier with its own message.
        if (!CommonUtils.checkUsername(username)) {
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.text = getString(R.string.username_input_error1)
            showSoftKeyboard(usernameEt)
            return false
        }
        // Hiding the message with INVISIBLE instead of GONE keeps its space in the layout, so the
        // form does not shift.
        usernameErrorTv.visibility = View.INVISIBLE
        usernameErrorTv.text = ""


        // Validate password

        password = passwordEt.text.toString().trim()
        // Both password fields report errors through the single passwordErrorTv.
        if (password.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password)
            showSoftKeyboard(passwordEt)
            return false
        }

        // Validate password again

        password_check = passwordEt_check.text.toString().trim()
        if (password_check.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_check)
            showSoftKeyboard(passwordEt_check)
            return false
        }

        // The values are compared after trimming, so "abc " and "abc" count as equal; a mismatch
        // does not move focus or open the keyboard.
        if (password != password_check) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_double_err)
            return false
        }

        passwordErrorTv.visibility = View.INVISIBLE
        passwordErrorTv.text = ""
        return true
    }

    /**
     * Both request types close the loading dialog and show the server message in an error toast;
     * other request types are ignored.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                rxDialogShapeLoading.cancel()
                RxToast.error("注册失败:" + httpStatus.msg)
            }
            HttpReqType.GETSMSCODE -> {
                rxDialogShapeLoading.cancel()
                RxToast.error("注册失败:" + httpStatus.msg)
            }
            else -> {}
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            // Only the register request shows the loading dialog; an SMS request runs with no
            // dialog.
            HttpReqType.BaseREGISTER -> {
                rxDialogShapeLoading.setMessage("注册中...")
                rxDialogShapeLoading.show()
            }

            else -> {}
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                rxDialogShapeLoading.cancel()
                (httpStatus.rsp as RegisterRsp).apply {
                    // Success is the string code "200"; if data is null the success toast still
                    // shows but the screen stays open.
                    if (code == "200") {
                        RxToast.success("注册成功")
                        if (httpStatus.rsp.data != null) {
                            // The stored username comes from the server's phoneNumber, not from
                            // the text typed into the field.
                            username = httpStatus.rsp.data.phoneNumber.toString()
                            MMKV.defaultMMKV().encode("remember_username", username)
                            MMKV.defaultMMKV().encode("is_register", true)
                            MMKV.defaultMMKV().encode("note_default_psw",true)
                            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                            finish()
                        }
                    } else {
                        RxToast.error("注册失败:(" + this.code + ")" + this.message)
                    }
                }
            }
            HttpReqType.GETSMSCODE -> {
                (httpStatus.rsp as GetSMSCodeRsp).apply {
                    // A null code gives null, which is not equal to 1000, so it falls to the
                    // warning branch; the countdown starts only on a confirmed send.
                    if (this.code?.toInt() == 1000) {
                        val msg: String = resources.getString(R.string.VerificationCodeSent)
                        RxToast.success(msg)
                        countDown()
                    } else {
                        RxToast.warning(
                            resources.getString(R.string.VerificationCodeSentFail) + this.message
                        )
                    }
                }
            }
            else -> {}
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_register -> {
                // When the system http.agent property is missing or shorter than five characters,
                // a throwaway WebView supplies its default user agent and is then destroyed.
                var userAgent = System.getProperty("http.agent")
                Log.i("SplashRegister","userAgent::$userAgent")
                if ((null == userAgent) || (userAgent.isEmpty() || userAgent.length < 5)){
                    val webView = WebView(this)
                    userAgent = webView.settings.userAgentString
                    webView.destroy()
                }
                // The OAID is cached in MainApplication; when it is empty and the device supports
                // it, it is fetched once here and cached for later calls.
                var oaId = MainApplication.OAID
                Log.i("SplashRegister","OAID::${MainApplication.OAID}"+"oaId.isEmpty()::${oaId.isEmpty()}"+"userAgent::${userAgent}")
                val equipmentModel = Utils.getEquipmentModel()
                Log.i("equipmentModel","equipmentModel::${equipmentModel}")


                if (oaId.isEmpty()) {
                    if (DeviceID.supportedOAID(MainApplication.app) ) {
                        oaId = DeviceIdentifier.getOAID(MainApplication.app)!!
                        MainApplication.OAID = oaId
                        Log.i("doRegisterByEncryption","aOaId::$oaId"+"oaId::$oaId"+"OAID::${MainApplication.OAID}")
                    }
                }

                val smsCodeLength = et_sms_code.text.toString().trim().length
                // The SMS code is checked before validateInputs, so a missing code is reported
                // first even when other fields are also wrong.
                if (smsCodeLength==0) {
                    RxToast.error("验证码不能为空")
                    return
                }

                if( validateInputs()) {
                    val obj = JsonObject()
                    // The account entered in the username field goes out under the phoneNumber
                    // key, whether it is a phone number or an e-mail.
                    obj.addProperty("phoneNumber",username)
                    obj.addProperty("password",password)
                    obj.addProperty("password_check",password_check)
                    obj.addProperty("invitationCode","5055")
                    obj.addProperty("from","5")
                    obj.addProperty("androidDevice",Utils.getUniqueID(this))
                    obj.addProperty("smsCode",et_sms_code.text.toString().trim().toString())
                    obj.addProperty("userAgent",userAgent)
                    obj.addProperty("oaid",oaId)
                    obj.addProperty("equipmentModel",equipmentModel)

                    //  app包名
                    val packageName = "com.jsq.mashanglian"
                    obj.addProperty("pkg", packageName)

                    // The JSON text is encrypted with the register key and IV, turned into a hex
                    // string, and sent as the only "data" parameter; with no key or IV nothing is
                    // sent and no message appears.
                    if (registerKey?.length!! > 0 && registerIv?.length!! > 0) {
                        val data = AESUtil.RegisterEncrypt(obj.toString(), registerKey, registerIv)
                        val dataStr = AESUtil.byteArrayToHexStr(data)
                        val param = mutableMapOf<String, String>("data" to dataStr)
                        registerAtyVM.registerBySMSCode(param)
                    }
                }
            }
            R.id.tv_login -> {
                // Finishing here removes the register screen, so Back from the login screen does
                // not come back to it.
                startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                finish()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        this.setupUI(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        initViews()

        // If MainApplication.app is null no client is made, and the register key and IV stay
        // empty.
        var client: IClashManager? = MainApplication.app?.let { ClashManager(it).wrap() }
        client?.let {
            val pkg = "com.jsq.mashanglian"
            // The first SHA256 signing entry for the given package is the input for all four
            // values, and ss1 and ss2 are stored globally as KEY2 and IV2.
            val si = AESUtil.getSingInfo(this, pkg, "SHA256")!!
            if(si.isNotEmpty()) {
                val singInfo = si[0]!!
                val ss1 = it.getSS1(singInfo)
                val ss2 = it.getSS2(singInfo)
                registerKey = it.getRegisterKey(singInfo)
                registerIv = it.getRegisterKiv(singInfo)
                com.pelvarel.vpn.common.log.Log.d("si==>$singInfo")
                MainApplication.KEY2 = ss1
                MainApplication.IV2 = ss2
            }
        }
        // The view model is created after initViews, and observe hands it to BaseActivity together
        // with this activity.
        registerAtyVM = ViewModelProvider(this).get(RegisterAtyVM::class.java)
        observe(this,registerAtyVM)

    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
}
