/*
 * Screen where the user changes their password. onCreate inflates the layout and binds the back
 * button. onResume wires the show/hide toggles and the submit button to a ChangePwdViewModel. On
 * submit, the two fields are checked locally first. The request is then started and its statusData
 * is observed: a loading dialog appears while it runs, and an error toast follows a failure. A
 * success code clears the remembered password and restarts the login screen in a new task.
 */
package com.galdalio.clash.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalRspChangePsw
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

/**
 * 修改密码页面
 */
class ChangePwdActivity : BaseActivity() {
    /**
     * Created on the first Loading status and reused by later submits; cancelled on failure or
     * success.
     */
    var loadingDialog: RxDialogShapeLoading? = null
    var backButton: AppCompatImageView? = null

    // region 视图绑定
    private fun bindBackButton() {
        backButton = findViewById<AppCompatImageView>(R.id.aiBack);
        backButton?.setOnClickListener {
            onBackClick(it)
        }
    }

    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        // Child 0 of the platform content frame is the root view inflated from
        // activity_change_pwd.
        setupUI(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        bindBackButton()
    }

    /**
     * Each checkbox gets its own instance bound to one EditText, so toggling one field never
     * unmasks the other. Checked shows plain text, and unchecked restores the big-dot mask.
     */
    private class PasswordToggleListener(private val editText: EditText) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                // 设置为显示密码
                editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                // 设置为隐藏密码
                editText.transformationMethod = PasswordTransformationMethodBigDot()
            }
        }
    }

    override fun onResume() {
        super.onResume()


        // These lookups run on every resume; setOnClickListener replaces the earlier listener
        // rather than adding a second one.
        val originalPasswordEditText = findViewById<EditText>(R.id.et_original_password)
        val originalPasswordErrorTextView =
            findViewById<TextView>(R.id.tv_original_password_error)
        val newPasswordEditText = findViewById<EditText>(R.id.et_new_password)
        val newPasswordErrorTextView = findViewById<TextView>(R.id.tv_new_password_error)
        val submitButton = findViewById<TextView>(R.id.tv_change)
        val originalPasswordVisibilityCheckBox: CheckBox = findViewById(R.id.cb_original_password_hide)
        originalPasswordVisibilityCheckBox.setOnCheckedChangeListener(PasswordToggleListener(originalPasswordEditText))
        val newPasswordVisibilityCheckBox: CheckBox = findViewById(R.id.cb_new_password_hide)
        newPasswordVisibilityCheckBox.setOnCheckedChangeListener(PasswordToggleListener(newPasswordEditText))
        // ViewModelProvider(this) returns the same ViewModel instance for this activity on every
        // resume, so statusData keeps its last value between submits.
        val changePwdViewModel = ViewModelProvider(this).get(ChangePwdViewModel::class.java)


        submitButton.setOnClickListener {
            submitPasswordChange(
                originalPasswordEditText,
                originalPasswordErrorTextView,
                this,
                newPasswordEditText,
                newPasswordErrorTextView,
                changePwdViewModel,
                it)
        }
    }

    // region 事件回调
    private fun onBackClick(view: View?) {
        finish()
    }

    private fun submitPasswordChange(originalPasswordEditText: EditText, originalPasswordErrorTextView: TextView, changePwdActivity: ChangePwdActivity, newPasswordEditText: EditText, newPasswordErrorTextView: TextView, changePwdViewModel: ChangePwdViewModel, it: View) {
        // Input is trimmed before any check, so "  abc123 " is validated and sent as "abc123", and
        // an all-space entry counts as blank.
        val originalPassword = originalPasswordEditText.text.toString().trim()
        if (originalPassword.isBlank()) {
            originalPasswordErrorTextView.visibility = View.VISIBLE
            originalPasswordErrorTextView.text = getString(R.string.please_input_original_password)
            originalPasswordEditText.focusAndShowKeyboard()
            return
        }
        // Only the text is cleared here; the error view keeps whatever visibility it had.
        originalPasswordErrorTextView.text = ""

        val newPassword = newPasswordEditText.text.toString().trim()
        if (newPassword.isBlank()) {
            newPasswordErrorTextView.visibility = View.VISIBLE
            newPasswordErrorTextView.text = getString(R.string.please_input_new_password)
            newPasswordEditText.focusAndShowKeyboard()
            return
        }
        newPasswordErrorTextView.text = ""
        // The comparison uses trimmed values, so " abc123" and "abc123" count as the same
        // password.
        if (newPassword==originalPassword) {
            RxToast.error(resources.getString(R.string.PasswordSame))
            return
        }

        // Runs after the sameness check: "12345" (5 chars) is rejected, "123456" passes.
        if (newPassword.length<6) {
            RxToast.error(resources.getString(R.string.PasswordLength))
            return
        }

        // The saved username is passed on as the phoneNumber field of the request.
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")

        // The request starts before the observer is attached; LiveData gives a newly attached
        // observer its latest value, so an early status still arrives.
        changePwdViewModel.changePwd(username!!,newPassword,originalPassword)
        // The observer of an earlier submit is removed first, so each status is handled once.
        changePwdViewModel.statusData.removeObservers(changePwdActivity)
        changePwdViewModel.statusData.observe(changePwdActivity, StatusObserver({ status ->
            if (status is HttpStatus.Loading) {
                if (loadingDialog == null) {
                    loadingDialog = RxDialogShapeLoading(this)
                }
                val waitingText=resources.getString(R.string.submitIng)
                loadingDialog?.setLoadingText(waitingText)
                if (loadingDialog?.isShowing == false) {
                    loadingDialog!!.show()
                }
            } else if (status is HttpStatus.Failure) {
                loadingDialog?.cancel()
                Logger.d( "修改密码异常:${status.msg}")
                val exceptionChanging=resources.getString(R.string.AbnormalPasswordModification)
                RxToast.error(exceptionChanging)
            } else if (status is HttpStatus.Success) {
                loadingDialog?.cancel()
                // statusData is shared by request type, so only CHANGE_PWD successes are handled;
                // the dialog is cancelled for any success.
                if (status.reqType == HttpReqType.CHANGE_PWD) {
                    val rsp = status.rsp as NormalRspChangePsw
                    when(rsp.code) {
                        // Code 1000 means the change succeeded; the stored password is removed
                        // because it no longer matches the account.
                        1000 -> {
                            val passwordChangedSuccessfully=resources.getString(R.string.PasswordChangedSuccessfully)
                            RxToast.success(passwordChangedSuccessfully)
                            MMKV.defaultMMKV().removeValueForKey("remember_password")

                            val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
                            // CLEAR_TASK with NEW_TASK drops the existing back stack, so pressing
                            // back on the login screen cannot return here.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }

                        else -> {
                            val passwordModificationFailed=resources.getString(R.string.PasswordModificationFailed)
                            // Any other code shows the failure text followed directly by the
                            // server's message.
                            RxToast.error(passwordModificationFailed + rsp.message)
                        }
                    }
                }
            }
        }))
    }

    /**
     * Focus moves to the field first, then toggleSoftInput flips the keyboard state using the
     * HIDE_NOT_ALWAYS flag.
     */
    private fun EditText.focusAndShowKeyboard() {
        requestFocus()
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
