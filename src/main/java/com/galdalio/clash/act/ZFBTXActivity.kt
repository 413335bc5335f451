/*
 * Runs a cash-reward withdrawal screen that collects an account and an amount and submits them
 * through ZFBTXAtyVM. A single observer on the view model's status stream drives the loading
 * dialog, toasts and follow-up requests for both request types. The balance is loaded once at
 * startup. Pressing the button validates the input and then asks for the balance again instead of
 * withdrawing at once. The withdrawal request is only sent from the observer, after that fresh
 * balance arrives and still covers the amount.
 */
package com.galdalio.clash.act

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppDataInfoRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class ZFBTXActivity : BaseActivity() {
    /**
     * Kept as the server's string; empty until the first successful balance response, which the
     * button checks before comparing amounts.
     */
    private var availableAmount = ""
    private var zfbAccount = ""
    private var withdrawAmount: String = ""
    /**
     * Set by the button and cleared when the refreshed balance is too low or the balance response
     * carries an error code; it decides whether a balance response should go on to withdraw.
     */
    private var withdrawPending = false
    private lateinit var zfbAccountInput: EditText
    private lateinit var amountInput: EditText
    private lateinit var rewardAmountView: TextView
    private lateinit var loadingDialog: RxDialogShapeLoading

    private fun setupViews() {
        val viewModel = ViewModelProvider(this)[ZFBTXAtyVM::class.java]
        viewModel.statusData.observe(this, Observer {
            if (it is HttpStatus.Loading) {
                // A new dialog is built for every loading state, so the later cancel calls act on
                // the most recently shown one.
                loadingDialog = RxDialogShapeLoading(this)
                if (it.reqType == HttpReqType.APPDATAINFO)
                    loadingDialog.setMessage("正在获取可提现余额...")
                else
                    loadingDialog.setMessage("正在提现...")
                loadingDialog.show()
            } else if (it is HttpStatus.Success) {
                loadingDialog.cancel()
                if (it.reqType == HttpReqType.APPDATAINFO) {
                    val rsp = it.rsp as AppDataInfoRsp
                    // Any code other than 1000 counts as a server-side failure; the label then
                    // becomes tappable so the user can fetch the balance again.
                    if (rsp.code != 1000) {
                        RxToast.warning("获取可提现金额失败，请重试")
                        withdrawPending = false
                        rewardAmountView.text = "重试"
                        rewardAmountView.setOnClickListener {
                            MMKV.defaultMMKV().decodeString("remember_username")?.let { name ->
                                viewModel.appDataInfo(name)
                            }
                        }
                    } else {
                        availableAmount = rsp.data?.rewardTotalAmount!!
                        rewardAmountView.text = "$availableAmount 元"
                        // Removes the retry tap once a balance is shown.
                        rewardAmountView.setClickable(false)
                        // A withdrawal requested by the button is sent once the balance has been refreshed
                        // and still covers the amount
                        if (withdrawPending && withdrawAmount.toFloat() > availableAmount.toFloat()) {
                            withdrawPending = false
                            RxToast.warning("已超过可提现金额")
                        } else if (withdrawPending) {
                            // The stored username falls back to an empty string here, while the
                            // other calls skip the request when no username is stored.
                            viewModel.appRewardAmount(
                                MMKV.defaultMMKV().decodeString("remember_username", "")!!,
                                withdrawAmount,
                                zfbAccount
                            )
                        }
                    }
                } else {
                    val rsp = it.rsp as GetSMSCodeRsp
                    if (rsp.code != 1000)
                        RxToast.warning("提现失败:${rsp.message}")
                    else {
                        RxToast.success("提现发起成功，请等待到账")
                        // Result code 101 signals the launching screen that a withdrawal was
                        // started before this screen closes.
                        setResult(101)
                        finish()
                    }
                }
            } else if (it is HttpStatus.Failure) {
                loadingDialog.cancel()
                if (it.reqType == HttpReqType.APPDATAINFO) {
                    RxToast.warning("获取可提现金额失败，请检查网络")
                    rewardAmountView.setOnClickListener {
                        MMKV.defaultMMKV().decodeString("remember_username")?.let { name ->
                            viewModel.appDataInfo(name)
                        }
                    }
                } else
                    RxToast.warning("提现失败，请检查网络")
            }
        })

        zfbAccountInput = findViewById(R.id.et_zfb_account)
        rewardAmountView = findViewById(R.id.tv_can_reward_amount)
        amountInput = findViewById(R.id.et_tixian_amount)
        MMKV.defaultMMKV().decodeString("remember_username")?.let {
            viewModel.appDataInfo(it)
        }

        findViewById<View>(R.id.btn_tixian).setOnClickListener {
            zfbAccount = zfbAccountInput.text.trim().toString()
            withdrawAmount = amountInput.text.trim().toString()
            // Accounts shorter than three characters after trimming are rejected.
            if (zfbAccount.isNullOrEmpty() || zfbAccount.length < 3) {
                RxToast.warning("请输入有效的支付宝账号")
                return@setOnClickListener
            }

            // Format is checked before any toFloat call, so the conversions below only see strings
            // the pattern accepted.
            if (!isNumber(withdrawAmount)) {
                RxToast.warning("请输入有效的金额")
                return@setOnClickListener
            }

            if (availableAmount.isNullOrEmpty()) {
                RxToast.warning("未能获取到可提现金额，请重试")
                return@setOnClickListener
            }

            // Compared as floats, for example "12.5" against a balance of "10" is refused, while
            // "10" against "10" passes.
            if (withdrawAmount.toFloat() > availableAmount.toFloat()) {
                RxToast.warning("已超过可提现金额")
                return@setOnClickListener
            }

            withdrawPending = true
            // Fetches the balance again rather than withdrawing directly; the observer finishes
            // the request when withdrawPending is set.
            MMKV.defaultMMKV().decodeString("remember_username")?.let { name ->
                viewModel.appDataInfo(name)
            }
        }
    }

    /**
     * Accepts positive decimals without a leading zero: "10" and "10.25" match, but "0.5", "05",
     * "1." and "-3" do not.
     */
    fun isNumber(str: String): Boolean {
        val pattern =
            "^[1-9]\\d*(\\.[0-9]+)?$".toRegex()
        return if (pattern.matches(str)) {
            true
        } else false
    }

    /**
     * The layout must be set before setupViews, because setupViews looks up its views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_zfbtx)
        showTitleBar("现金奖励提现")
        setupViews()
    }
}
