/*
 * Binds a phone number or e-mail address to the saved account using a verification code. Button
 * clicks check the typed address and pass it to BandphoneAtyVM, whose statusData updates come back
 * through handleStatus. handleStatus shows loading dialogs and toasts, and starts the resend
 * countdown once a code is sent. After a successful bind it saves the new account name, clears the
 * stored tokens and restarts at LoginActivity. The phoneNumber field carries the last typed
 * address from the click through to the success handler.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.baidu.mobads.action.BaiduAction
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class BandPhoneActivity:BaseActivity() {
    private lateinit var etPhoneNumber: EditText
    private lateinit var tvAccount: TextView
    private lateinit var tvTitle: TextView
    private lateinit var etSmsCode: EditText
    private var phoneNumber = ""
    // true binds a phone number, false binds an e-mail address
    var isBandPhone = false
    private lateinit var backView: AppCompatImageView
    var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is missing, the screen defaults to phone mode.
        isBandPhone = intent.getBooleanExtra("isPhone",true)
        setContentView(R.layout.activity_band_phone)
        val mViewModel = ViewModelProvider(this).get(BandphoneAtyVM::class.java)
        etPhoneNumber = findViewById(R.id.et_phone_number)
        tvAccount = findViewById(R.id.tv_account)
        tvTitle = findViewById(R.id.tv_title)
        etSmsCode = findViewById(R.id.et_sms_code)

        backView = findViewById<AppCompatImageView>(R.id.aiBack)
        backView.setOnClickListener {
            this.onBackClicked(it)
        }
        tvSmsCode = findViewById(R.id.tv_sms_code)
        tvSmsCode.setOnClickListener {
            this.onSendCodeClicked(mViewModel,it)
        }
        findViewById<View>(R.id.btn_band).setOnClickListener {
            this.onBindClicked(mViewModel,it)
        }
        if (!isBandPhone){
            tvTitle.text = getString(R.string.bindingEmail)
            tvAccount.text = getString(R.string.email)
        }


        observeStatus(mViewModel)
    }

    private fun onBackClicked(view: View) {
        this.finish()
    }

    private fun onSendCodeClicked(mViewModel: BandphoneAtyVM, view: View) {
        // This is stored in the field, not a local, because the binding success branch later saves
        // this same value as the remembered username.
        phoneNumber = etPhoneNumber.text.trim().toString()
        if (isBandPhone){
            // Before requesting a code, phone mode only checks for a leading 1 and exactly 11
            // characters, so "13812345678" passes and "2381234567" does not.
            if (phoneNumber.startsWith("1")&& phoneNumber.length == 11){
                mViewModel.getSMSCode(phoneNumber)
            }else{
                RxToast.warning(getString(R.string.correctPhoneNumber))
            }
        }else{
            if (Utils.isEmail(phoneNumber)){
                mViewModel.getSMSCode(phoneNumber)
            }else{
                RxToast.warning(getString(R.string.correctPhoneEmail))
            }
        }

    }

    private fun onBindClicked(mViewModel: BandphoneAtyVM, view: View) {
        phoneNumber = etPhoneNumber.text.trim().toString()
        if (isBandPhone){
            if (!Utils.isPhoneNumber(phoneNumber)){
                RxToast.warning(getString(R.string.correctPhoneNumber))
                return
            }
        }else{
            if (!Utils.isEmail(phoneNumber)){
                RxToast.warning(getString(R.string.correctPhoneEmail))
                return
            }
        }
        // Any code of four or more characters is sent as typed; shorter input stops here with a
        // warning.
        val code = etSmsCode.text.trim().toString()
        if (code.length < 4){
            RxToast.warning(getString(R.string.correctCode))
            return
        }

        // Both reads fall back to an empty string when the key is absent, so the non-null
        // assertions below do not throw for a missing key.
        val vpnAccount = MMKV.defaultMMKV().decodeString("remember_username", "")
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")


        val params = mutableMapOf(
            "phoneNumber" to phoneNumber,
            "vpnAccount" to vpnAccount!!,
            "SMSCode" to code,
            "phToken" to phToken!!
        )

        mViewModel.bandPhone(params)
    }


    fun observeStatus(mViewModel: BandphoneAtyVM) {
        val statusData = mViewModel.statusData
        // The observer is tied to this activity's lifecycle, so status updates arrive only while
        // the screen is active.
        statusData.observe(this, Observer { status: HttpStatus -> this.handleStatus(status) })
    }

    private lateinit var loadingDialog: RxDialogShapeLoading
    /**
     * loadingDialog is only assigned on Loading. Success and Failure cancel it only when it was
     * assigned, since a recreated screen gets the last status replayed without a Loading first.
     */
    private fun handleStatus(status: HttpStatus) {
        if (status is HttpStatus.Loading) {
            if (status.reqType == HttpReqType.GETSMSCODE){
                // Every Loading builds a new dialog, and the field keeps only the newest one,
                // which is the one later cancelled.
                this.loadingDialog = RxDialogShapeLoading(this)
                loadingDialog.setMessage(getString(R.string.ObtainingVerificationCode))
                this.loadingDialog.show()
            }else{
                this.loadingDialog = RxDialogShapeLoading(this)
                loadingDialog.setMessage(getString(R.string.nowBinding))
                this.loadingDialog.show()
            }
        } else if (status is HttpStatus.Success) {
            if (this::loadingDialog.isInitialized) this.loadingDialog.cancel()
            if (status.reqType == HttpReqType.GETSMSCODE){
                // A reply code of 1000 counts as success; any other code shows a warning toast
                // with the server's message appended.
                val rsp: GetSMSCodeRsp = status.rsp as GetSMSCodeRsp
                if (rsp.code != 1000){
                    RxToast.warning(getString(R.string.VerificationCodeSentFail) + rsp.message)
                }else{
                    RxToast.success(getString(R.string.VerificationCodeSent))
                    countDown()

                }
            }else{
                // The binding reply is also read as GetSMSCodeRsp and uses the same 1000 success
                // code.
                val rsp: GetSMSCodeRsp = status.rsp as GetSMSCodeRsp
                if (rsp.code != 1000){
                    RxToast.warning(getString(R.string.BingIngFail) + rsp.message)
                }else{
                    RxToast.success(getString(R.string.BingIngSuccess), Toast.LENGTH_LONG)
                    // The bound address becomes the remembered login name, and the stored
                    // ph_token, token and current_node are removed, so the next login starts
                    // without them.
                    MMKV.defaultMMKV().encode("remember_username", phoneNumber)
                    MMKV.defaultMMKV().removeValueForKey("ph_token")
                    MMKV.defaultMMKV().removeValueForKey("token")
                    MMKV.defaultMMKV().removeValueForKey("current_node")
                    BaiduAction.logAction("REGISTER")

                    val intent: Intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
                    // These flags start LoginActivity in a fresh task and drop every earlier
                    // screen, so Back cannot return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("bind_account",phoneNumber)
                    startActivity(intent)
                    finish()
                }
            }

        } else if (status is HttpStatus.Failure) {
            if (this::loadingDialog.isInitialized) this.loadingDialog.cancel()
            if (status.reqType == HttpReqType.GETSMSCODE){
                RxToast.warning(getString(R.string.GetSmsFail) + status.msg)
            }else{
                RxToast.warning(getString(R.string.BingIngFail) + "："+ status.msg)
            }
        }
    }

    /**
     * This is assigned in onCreate before any click listener can trigger countDown.
     */
    private lateinit var tvSmsCode: TextView

    // Disables the send button for 60 seconds and shows the remaining time
    fun countDown() {
        tvSmsCode.isEnabled = false
        // The timer lasts 60000 ms and ticks every 1000 ms; seconds are shown by integer division,
        // so 42700 ms remaining displays "42 S".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvSmsCode.text = (millisUntilFinished / 1000).toString() + " S"
            }

            override fun onFinish() {
                tvSmsCode.isEnabled = true
                tvSmsCode.text = getString(R.string.ObtainVerificationCode)
            }
        }
        countDownTimer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops later ticks from updating the views of a destroyed screen.
        countDownTimer?.cancel()
    }


}
