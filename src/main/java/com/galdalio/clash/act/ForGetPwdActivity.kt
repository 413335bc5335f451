/*
 * Resets a forgotten password in two requests. A tap on the code button checks the account and
 * asks the view model for a code. A tap on the confirm button checks the account, the code and
 * both passwords before asking for the change. Answers arrive in httpLoading, httpSuccess and
 * httpFailure, keyed by request type. A sent code locks the code button for 60 seconds, and a
 * successful change stores the account for login, removes the saved password and restarts at the
 * login screen.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

/**
 * 忘记密码: a code is sent to the account's phone or e-mail, then the new password is set with it.
 */
class ForGetPwdActivity : BaseActivity(), View.OnClickListener {
    private lateinit var phoneEt: EditText
    private lateinit var smsCodeEt: EditText
    private lateinit var newPasswordEt: EditText
    private lateinit var passwordCheckEt: EditText
    private lateinit var phoneErrorTv: TextView
    private lateinit var passwordErrorTv: TextView
    private lateinit var smsCodeTv: TextView
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    private lateinit var forGetPwdVM: ForGetPwdVM
    /**
     * Kept so onDestroy can stop the countdown; null until a code has been sent.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The trimmed account from the last validateAccount call; both requests and the stored
     * username after success use it.
     */
    private var account = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        showTitleBar(resources.getString(R.string.forget_pwd))
        this.setupUI(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // The view model exists before initViews registers the click listeners, so no click can
        // reach the lateinit field unset.
        forGetPwdVM = ViewModelProvider(this).get(ForGetPwdVM::class.java)
        observe(this, forGetPwdVM)
        initViews()
    }

    private fun initViews() {
        phoneEt = findViewById(R.id.et_phone_number)
        smsCodeEt = findViewById(R.id.et_sms_code)
        newPasswordEt = findViewById(R.id.et_new_password)
        passwordCheckEt = findViewById(R.id.et_password_check)
        phoneErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)
        smsCodeTv = findViewById(R.id.tv_sms_code)
        newPasswordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordCheckEt.transformationMethod = PasswordTransformationMethodBigDot()
        rxDialogShapeLoading = RxDialogShapeLoading(this)

        // Only a remembered name that is a phone number or e-mail is filled in; any other stored
        // name leaves the field empty.
        val remembered = MMKV.defaultMMKV().decodeString("remember_username", "")
        if (remembered != null && (Utils.isEmail(remembered) || Utils.isPhoneNumber(remembered))) {
            phoneEt.setText(remembered)
        }

        findViewById<CheckBox>(R.id.cb_new_password_hide)
            .setOnCheckedChangeListener(PasswordToggleListener())
        findViewById<CheckBox>(R.id.cb_password_check_hide)
            .setOnCheckedChangeListener(PasswordToggleListener())
        smsCodeTv.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sure).setOnClickListener(this)
    }

    /**
     * One listener type serves both hide boxes and picks the field by the box's id; any other id
     * returns with nothing changed. Checked shows the text, unchecked masks it again.
     */
    inner class PasswordToggleListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            val editText = when (buttonView?.id) {
                R.id.cb_new_password_hide -> newPasswordEt
                R.id.cb_password_check_hide -> passwordCheckEt
                else -> return
            }
            editText.transformationMethod = if (isChecked) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethodBigDot()
            }
            // Puts the cursor back at the end after the field is redrawn with the new
            // transformation.
            editText.setSelection(editText.text.length)
        }
    }

    private fun showSoftKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = editText.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun countDown() {
        smsCodeTv.isEnabled = false
        // 60000 ms with a tick each 1000 ms; the label shows whole seconds left, so 42700 ms reads
        // "42 S". The button stays disabled until onFinish restores its label.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                smsCodeTv.text = (millisUntilFinished / 1000).toString() + " S"
            }

            override fun onFinish() {
                smsCodeTv.isEnabled = true
                smsCodeTv.text = resources.getString(R.string.ObtainVerificationCode)
            }
        }.start()
    }

    /**
     * The account must be a phone number or an e-mail address; the error shows under the field.
     */
    private fun validateAccount(): Boolean {
        // Writes the trimmed text into account as a side effect, which onClick and httpSuccess
        // rely on.
        account = phoneEt.text.toString().trim()
        if (!Utils.isEmail(account) && !Utils.isPhoneNumber(account)) {
            phoneErrorTv.visibility = View.VISIBLE
            phoneErrorTv.text = getString(R.string.phoneOrEmail)
            showSoftKeyboard(phoneEt)
            return false
        }
        phoneErrorTv.visibility = View.INVISIBLE
        phoneErrorTv.text = ""
        return true
    }

    private fun validatePasswords(): Boolean {
        // Checks run in order: new password present, at least 6 characters after trimming,
        // confirmation present, both equal. The first failure shows its message and stops.
        // Example: "  ab12c " trims to 5 characters and fails the length check.
        val newPassword = newPasswordEt.text.toString().trim()
        if (newPassword.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_new_password)
            showSoftKeyboard(newPasswordEt)
            return false
        }
        if (newPassword.length < 6) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.PasswordLength)
            showSoftKeyboard(newPasswordEt)
            return false
        }
        val passwordCheck = passwordCheckEt.text.toString().trim()
        if (passwordCheck.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_check)
            showSoftKeyboard(passwordCheckEt)
            return false
        }
        // A mismatch shows its message without moving focus to either field.
        if (newPassword != passwordCheck) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_double_err)
            return false
        }
        passwordErrorTv.visibility = View.INVISIBLE
        passwordErrorTv.text = ""
        return true
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_sms_code -> {
                // Only the account is checked before a code is requested; the countdown starts
                // later, when the answer reports success.
                if (validateAccount()) {
                    forGetPwdVM.phPwdSMSCode(account)
                }
            }

            R.id.tv_sure -> {
                if (!validateAccount()) {
                    return
                }
                // The code is only checked for being non-empty; the account is checked before it
                // and the passwords after it.
                val smsCode = smsCodeEt.text.toString().trim()
                if (smsCode.isEmpty()) {
                    RxToast.error("验证码不能为空")
                    showSoftKeyboard(smsCodeEt)
                    return
                }
                if (validatePasswords()) {
                    // Both passwords go trimmed, the same text that validatePasswords compared.
                    forGetPwdVM.phChangeForget(
                        account,
                        newPasswordEt.text.toString().trim(),
                        passwordCheckEt.text.toString().trim(),
                        smsCode
                    )
                }
            }
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        // Only the change request shows the loading dialog, and only its answers cancel it; a code
        // request runs without one.
        if (httpStatus.reqType == HttpReqType.ChangeForget) {
            rxDialogShapeLoading.setMessage(resources.getString(R.string.submitIng))
            rxDialogShapeLoading.show()
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.PwdSMSCode -> {
                RxToast.error(resources.getString(R.string.GetSmsFail) + httpStatus.msg)
            }

            HttpReqType.ChangeForget -> {
                rxDialogShapeLoading.cancel()
                RxToast.error(resources.getString(R.string.PasswordRetrievalFailed) + httpStatus.msg)
            }

            else -> {}
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.PwdSMSCode -> {
                val rsp = httpStatus.rsp as GetSMSCodeRsp
                // Both answers are read as GetSMSCodeRsp, and only code 1000 counts as success;
                // any other code shows the server's message.
                if (rsp.code == 1000) {
                    RxToast.success(resources.getString(R.string.VerificationCodeSent))
                    countDown()
                } else {
                    RxToast.warning(resources.getString(R.string.VerificationCodeSentFail) + rsp.message)
                }
            }

            HttpReqType.ChangeForget -> {
                rxDialogShapeLoading.cancel()
                val rsp = httpStatus.rsp as GetSMSCodeRsp
                if (rsp.code == 1000) {
                    RxToast.success(resources.getString(R.string.ModifiedSuccessfully))
                    // The account logs in again with the new password.
                    MMKV.defaultMMKV().encode("remember_username", account)
                    MMKV.defaultMMKV().removeValueForKey("remember_password")
                    val intent = Intent(this, LoginActivity::class.java)
                    // The two flags clear the task, so the login screen starts alone and back
                    // cannot return here or to the screens before.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                } else {
                    RxToast.error(resources.getString(R.string.PasswordRetrievalFailed) + "(" + rsp.code + ")" + rsp.message)
                }
            }

            else -> {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its callbacks no longer touch this screen's views.
        countDownTimer?.cancel()
    }
}
