/*
 * Shows the recharge grades the server offers, lets the user pick one, creates an order for it and
 * then runs whichever payment path the user picks. Each request goes through RechargeViewModel,
 * and its result comes back through httpLoading, httpSuccess or httpFailure, chosen by
 * HttpReqType. Each step stores state that a later step reads: a grid click sets selectedGrade and
 * selectedGradeId, PAY success sets outTradeNo, and a Stripe secret response sets clientSecret.
 * Payment ends in checkLogin, directly or after webPayStatus, and its success writes the new
 * expiry into MMKV.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alipay.sdk.app.PayTask
import com.pelvarel.vpn.common.log.Log
import com.orhanobut.logger.Logger
import com.stripe.android.AlipayAuthenticator
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.confirmAlipayPayment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.entity.RechargeModelEntity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.galdalio.clash.fragment.recharge.adapter.RechargeModelAdapter
import com.galdalio.clash.fragment.recharge.adapter.VIPRechargeAdapter
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.NormalMessageRsp
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.RechargeInfo
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.PayUtils
import com.galdalio.clash.util.ThreadUtils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.PayConfirmDialog
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.MainAtyVM

import java.text.DecimalFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MemberRechargeActivity : BaseActivity() {

    /**
     * These lateinit views are assigned in bindViews, which onCreate runs before the first
     * request, so no listener or HTTP callback reaches them unset.
     */
    lateinit var backButton: AppCompatImageView
    /**
     * Assigned in loadRechargeInfo; every request and callback on this screen depends on it, so it
     * must not be replaced after observe has been registered.
     */
    lateinit var rechargeViewModel: RechargeViewModel
    lateinit var swipeLayout: SwipeRefreshLayout
    lateinit var rechargeListView: RecyclerView
    lateinit var payButton: TextView


    lateinit var rechargeRecordView: TextView
    lateinit var privacyText: TextView
    lateinit var termsText: TextView


   /**
    * Set by a grid item click and cleared by pull-to-refresh; submitPay refuses to create an order
    * while it is null.
    */
   var selectedGrade: Grade? = null
   /**
    * Created on the first showLoading call and reused afterwards, so repeated calls only change
    * its text.
    */
   var loadingDialog: RxDialogShapeLoading? = null

    /**
     * Empty until a PAY response with code "1000" arrives; both webPayStatus calls in the unionPay
     * branches send this value.
     */
    var outTradeNo = ""
    /**
     * Zero means no grade id has been recorded; the Stripe branches of the pay-channel dialog
     * check for it. refreshRechargeInfo does not reset it, so it keeps the last clicked grade's
     * id.
     */
    var selectedGradeId = 0

    lateinit var mainVm: MainAtyVM

    /**
     * Written by the StripeType or StripeWeChat success branch just before it is used, so
     * startCheckout always reads the secret of the latest response.
     */
    var clientSecret = ""
    /**
     * Built on the first getStripe call, which only startCheckout makes, so the publishable key is
     * read from PaymentConfiguration at checkout time rather than in onCreate.
     */
    val stripeLazy: Lazy<Stripe> = lazy {
        Stripe(this, PaymentConfiguration.getInstance(this).publishableKey)
    }

    /**
     * setContentView must run before bindViews so the ids resolve, and bindViews before
     * loadRechargeInfo so swipeLayout exists when the loading callback sets isRefreshing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_recharge_layout)
        bindViews()
        loadRechargeInfo()
    }

    /**
     * Both view models are scoped to this activity, and observe is registered before the first
     * getPhRechargeInfo call so its statuses reach the http* overrides.
     */
    private fun loadRechargeInfo() {
        mainVm = ViewModelProvider(this)[MainAtyVM::class.java]

        rechargeViewModel = ViewModelProvider(this)[RechargeViewModel::class.java]

        observe(this, rechargeViewModel)

        // remember_username and ph_token fall back to an empty string, but user_id has no default,
        // so it must already be stored before this screen opens.
        val rememberUsername = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!

        val userId = MMKV.defaultMMKV().decodeString("user_id")!!

        rechargeViewModel.getPhRechargeInfo(rememberUsername, phToken, userId)
    }

    /**
     * Each click listener only forwards to a private method, so a behaviour change belongs in that
     * method rather than here.
     */
    private fun bindViews() {
        backButton = findViewById(R.id.aiBack)
        swipeLayout = findViewById(R.id.swipeLayout)
        rechargeListView = findViewById(R.id.rvRechargeList)
        payButton = findViewById(R.id.tvPay)
        rechargeRecordView = findViewById(R.id.tvRechargeRecord)
        privacyText = findViewById(R.id.tvYSYI)
        termsText = findViewById(R.id.tvfwtk)


        privacyText.setOnClickListener { openPrivacyAgreement(it) }
        termsText.setOnClickListener { openUserAgreement(it) }

        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189)) // 设置下拉刷新框的圆圈颜色
        // A pull sends the same request as onCreate, but first clears the current selection.
        swipeLayout.setOnRefreshListener { refreshRechargeInfo() }
        backButton.setOnClickListener { finishWithResult(it) }
        rechargeRecordView.setOnClickListener { openRechargeRecord(it) }
        payButton.setOnClickListener { submitPay(it) }
    }

    /**
     * Opens the same activity as openUserAgreement, which differs only in the value of the
     * agreement extra.
     */
    private fun openPrivacyAgreement(view: View) {
        val intent = Intent(this, AgreementAndPrivacyActivity::class.java)
        intent.putExtra("agreement", "privacy_agreement")
        startActivity(intent)
    }

    private fun openUserAgreement(view: View) {
        val intent = Intent(this, AgreementAndPrivacyActivity::class.java)
        intent.putExtra("agreement", "user_agreement")
        startActivity(intent)
    }

    /**
     * Clearing selectedGrade forces the user to choose again from the reloaded list.
     * selectedGradeId and the pay button's label are left unchanged.
     */
    private fun refreshRechargeInfo() {
        selectedGrade = null
        val rememberUsername = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        rechargeViewModel.getPhRechargeInfo(rememberUsername, phToken, userId)
    }

    /**
     * Result code 1000 with an empty Intent, the same as onBackPressed, so the caller sees one
     * result whichever way the screen is left.
     */
    private fun finishWithResult(view: View) {
        setResult(1000, Intent())
        finish()
    }

    private fun openRechargeRecord(view: View) {
        startActivity(Intent(this, ExpensesRecordActivity::class.java))
    }

    /**
     * With a grade chosen, this sends HttpReqType.PAY. httpLoading then shows the GeneratingOrder
     * dialog, and httpSuccess opens the channel dialog for the returned Trade.
     */
    private fun submitPay(view: View) {
        if (selectedGrade == null) {
            RxToast.info(resources.getString(R.string.selectRechargeAmount))
            return
        }

        rechargeViewModel.pay("1", selectedGrade!!, "pointCard")
    }


    private fun dismissOnClick(dialog: MaterialDialog, view: View) {
        dialog.dismiss()
    }


    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.also {
            if (it.isShowing) it.cancel()
        }
    }

    /**
     * The dialog is not cancelable, so only dismissLoadingDialog can close it, and show() is
     * called only when it is not already visible.
     */
    private fun showLoading(content: String) {
        if (null == loadingDialog) loadingDialog = RxDialogShapeLoading(this)
        loadingDialog?.apply {
            setLoadingText(content)
            setCancelable(false)
            if (!isShowing) show()
        }
    }


    //清理订阅配置文件
    fun cleanProfile() {
        // GlobalScope is not tied to this activity, so the deletion keeps running after logout
        // calls finish(). If NewMainActivity.profileBinder is null, nothing is deleted.
        Log.d("cleanProfile start")
        GlobalScope.launch(Dispatchers.IO) {
            val profileBinder = NewMainActivity.profileBinder ?: run {
                Log.d("profileBinder is null")
                return@launch
            }
            profileBinder.apply {
                // Every profile returned by queryAll is deleted by its uuid, one call per profile.
                queryAll().forEach { profile ->
                    Log.d("cleanProfile go delete name==>${profile.name}, uuid==>${profile.uuid}")
                    delete(profile.uuid)
                }
            }
        }
    }

    /**
     * Removes the listed session and node keys but keeps remember_username and user_id. mainVm
     * must be set, which loadRechargeInfo does in onCreate.
     */
    fun logout() {
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        Log.d("cleanUserInfo clashRunning==>${NewAccFragment.clashRunning}")
        // The service is stopped only when NewAccFragment reports it running.
        if (NewAccFragment.clashRunning) stopClashService(this)
        NewMainActivity.subbed = false
        mainVm.stopHeartBeat()
        cleanProfile()
        val it = Intent(CommonUtils.getApp(), LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK replaces the whole task, so pressing back on the login screen
        // cannot return here.
        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(it)
        this.finish()

    }


    fun getStripe() = stripeLazy.value

    /**
     * Called on every successful list load, including refreshes, so each load creates a fresh
     * adapter and listener in a two-column grid.
     */
    fun showRechargeList(recharge: RechargeInfo) {
        val adapter = VIPRechargeAdapter()
        rechargeListView.layoutManager =
            GridLayoutManager(CommonUtils.getApp(), 2, RecyclerView.VERTICAL, false)
        adapter.setRechargeInfo(recharge, this)
        rechargeListView.adapter = adapter
        adapter.setListener(object : VIPRechargeAdapter.VIPRechargeItemClickListener {
            @SuppressLint("SetTextI18n")
            override fun onItemClick(grade: Grade?) {
                selectedGrade = grade
                // selectedGrade is stored before the amount check, so a grade without an amount
                // becomes selected but leaves the button text as it was.
                val originalAmount = selectedGrade!!.amount?.toFloat() ?: return
                // The id is copied only when present, so a grade without one leaves the previous
                // selectedGradeId in place.
                if (selectedGrade!!.id != null) {
                    selectedGradeId = selectedGrade!!.id as Int
                }
                // For an amount of "12.5", toFloat gives 12.5 and the format yields "12.50". An
                // amount of 0.5 gives "0.50", because the pattern always keeps at least one
                // integer digit.
                val decimalFormat = DecimalFormat("#0.00") // 设置保留两位小数

                payButton.text = resources.getString(R.string.BuyItNow) + "（￥" + decimalFormat.format(originalAmount) + "）"

}
        })
    }

    /**
     * The dialog is built only when the trade carries a payType list; otherwise nothing is shown.
     */
    fun showPaymentDialog(trade: Trade) {
        Log.i("PayGradeIDTEST:"+selectedGradeId)
        val list = ArrayList<RechargeModelEntity>()
             if ((trade.payType != null)){
                val payDialog = MaterialDialog(this)
                payDialog.cancelable(true)
                payDialog.cornerRadius(null, res = R.dimen.dp_10)
                payDialog.customView(
                    R.layout.backup_payment_dialog,
                    null,
                    false,
                    dialogWrapContent = false,
                    horizontalPadding = false,
                    noVerticalPadding = true
                )
                 val rcList = payDialog.findViewById<RecyclerView>(R.id.rvPay)
                 trade.payType!!.forEach {
                     // Entries that lack payModel, payChannel or payType are skipped rather than
                     // shown.
                     if (it.payModel != null && it.payChannel != null && it.payType != null){
                         list.add(
                             RechargeModelEntity(
                                 it.payModel!!,
                                 it.payChannel!!,
                                 it.payParam!!,
                                 it.payType!!,
                                 it.payOrder!!,
                                 it.sort
                             )
                         )
                     }

                 }

                 // sortBy is stable, so entries with equal sort keep their server order.
                 if (list.size > 1) {
                     list.sortBy { it.sort }
                 }

                // groupBy keeps first-appearance key order and the sorted order inside each group.
                // For example, (model 7, sort 0), (model 1, sort 1), (model 7, sort 2) become {7:
                // [sort 0, sort 2], 1: [sort 1]}.
                val channelsByPayType: Map<Int, MutableList<RechargeModelEntity>> = list.groupBy { it.payModel }
                    .mapValues { (_, entities) ->
                        entities.toMutableList()
                    }

        val adapter = RechargeModelAdapter()

        rcList.layoutManager = LinearLayoutManager(this)
                 adapter.setPayChannels(channelsByPayType, this)
                 rcList.adapter = adapter

                 // payModel 7 with payType 1 takes the Stripe Alipay path, and payModel 7 with
                 // payType 2 takes the getWeChatPayClientSecret path. Any other entry, including
                 // null, goes to orderPayment with 0, 0 and "" as defaults.
                 adapter.setListener(object : RechargeModelAdapter.RechargeModelClickListener {
                     override fun onItemClick(rcEntity: RechargeModelEntity?) {
                         if (rcEntity != null && rcEntity.payModel==7 && rcEntity.payType==1) {
                             if (selectedGradeId != 0){
                                 // The dialog stays open when Alipay is missing, so the user can
                                 // pick another channel.
                                 if (!PayUtils.isAlipayInstalled(this@MemberRechargeActivity)){
                                     RxToast.error(resources.getString(R.string.AlipayNotInstalled))
                                     return
                                 }else{
                                     payDialog.dismiss()
                                     // This loading stays up until a StripeType failure, a
                                     // response without data, or startCheckout hides it.
                                     showLoading(resources.getString(R.string.PaymentIn),this@MemberRechargeActivity)

                                     Log.i("PayGradeID:"+selectedGradeId)

                                     // The response arrives as HttpReqType.StripeType; its success
                                     // branch stores clientSecret and calls startCheckout.
                                     rechargeViewModel.getPayClientSecret(selectedGradeId)
                                 }
                             }else{
                                 payDialog.dismiss()
                                 RxToast.info(getString(R.string.NoPaymentReceipt))
                             }

                         }else if(rcEntity != null && rcEntity.payModel==7 && rcEntity.payType==2){
                             if (selectedGradeId != 0){
                                 // No loading is shown here, and the StripeWeChat success branch
                                 // opens a browser page instead of an in-app checkout.
                                 rechargeViewModel.getWeChatPayClientSecret(selectedGradeId)
                                 payDialog.dismiss()
                             }else{
                                 payDialog.dismiss()
                                 RxToast.info(getString(R.string.NoPaymentReceipt))
                             }

                         } else {
                             // The result arrives as HttpReqType.unionPay, whose payModel decides
                             // between the Alipay SDK and a browser page.
                             rechargeViewModel.orderPayment(
                                 trade,
                                 rcEntity?.payModel ?: 0,
                                 rcEntity?.payType ?: 0,
                                 rcEntity?.payParam ?: ""
                             )
                             payDialog.dismiss()
                         }

                     }
                 })

                 payDialog.getCustomView().findViewById<AppCompatImageView>(R.id.ivBack)
                .setOnClickListener { dismissOnClick(payDialog, it) }
            payDialog.show()

        }

    }
    /**
     * payV2 runs synchronously, so it is only reached from the coroutine in startCheckout, through
     * the AlipayAuthenticator.
     */
    private fun payWithAlipay(activity: MemberRechargeActivity, orderInfo: String): Map<String, String> {
        return PayTask(activity).payV2(orderInfo, true)
    }

    private fun showPaymentSuccess(activity: MemberRechargeActivity) {
        RxToast.info(activity.getString(R.string.PaymentCompleted))
    }

    private fun showPaymentCancelled(activity: MemberRechargeActivity) {
        RxToast.info(activity.getString(R.string.PaymentCancellation))
    }

    /**
     * Uses the same NoPaymentReceipt text as the missing-secret and missing-grade cases.
     */
    private fun showPaymentFailed(activity: MemberRechargeActivity) {
        RxToast.info(activity.getString(R.string.NoPaymentReceipt))
    }

    /**
     * Shown over a pay page opened outside the app: "completed" asks the server (check), which
     * updates the expiry only for a paid order; "not yet" only closes.
     */
    private fun showPayConfirm(check: () -> Unit) {
        val dialog = PayConfirmDialog(this)
        dialog.setOnDialogClickListener(object : PayConfirmDialog.ActivityLinkListener {
            override fun onFinishClickListener() {
                dialog.dismiss()
                check()
            }

            override fun onCancelClickListener() {
                dialog.dismiss()
            }
        })
        dialog.showDialog(this)
    }
    /**
     * Requires clientSecret to have been set by the StripeType branch. The coroutine runs off the
     * main thread, which is why each toast goes through ThreadUtils.runOnUiThread.
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun startCheckout() {
        // Captured here so the lambdas below can refer to the activity unambiguously.
        val activity: MemberRechargeActivity = this
        GlobalScope.launch {
            // Any Throwable from confirmation or from the Alipay call ends the checkout with a
            // failure toast and no status check.
            val result = try {
                getStripe().confirmAlipayPayment(
                    ConfirmPaymentIntentParams.createAlipay(clientSecret),
                    AlipayAuthenticator { authData ->
                        payWithAlipay(activity, authData)
                    }
                )
            } catch (e: Throwable) {
                Log.i("startCheckout：支付失败" + e.message)
                activity.hideLoading()
                ThreadUtils.runOnUiThread {
                    showPaymentFailed(activity)
                }
                return@launch
            }
            // Loading is hidden before the status is examined, so an unknown status leaves no
            // dialog open and shows no message.
            activity.hideLoading()

            // Authentication is done.
            // This doesn't necessarily mean that the payment succeeded.
            val paymentIntent = result.intent
            when (paymentIntent.status) {
                StripeIntent.Status.Succeeded -> {
                    Log.i("startCheckout：支付成功")
                    ThreadUtils.runOnUiThread {
                        showPaymentSuccess(activity)
                        // checkLogin's success branch writes the new expiry into MMKV.
                        rechargeViewModel.checkLogin()
                    }
                    // Alipay authentication succeeded and payment completed
                }
                StripeIntent.Status.RequiresAction -> {
                    // Alipay authentication failed.
                    // Most likely the user refused the authentication.
                    Log.i("startCheckout：RequiresAction")
                    ThreadUtils.runOnUiThread {
                        // Only a toast is shown; no order or expiry state changes.
                        showPaymentCancelled(activity)
                    }

                }
                else -> {
                    // unknown
                    Log.i("startCheckout status::" + paymentIntent.status)
                }
            }

        }
    }





    /**
     * Request types not listed here are ignored on failure, including StripeWeChat.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                // When switchServer returns true, the same request is sent again. The error toast
                // and the refresh stop happen in both cases.
                val ret = super.switchServer()
                if (ret) {
                    val rememberUsername = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                    val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                    val userId = MMKV.defaultMMKV().decodeString("user_id")!!
                    rechargeViewModel.getPhRechargeInfo(rememberUsername, phToken, userId)
                }

                Logger.d("获取充值续费信息异常" + httpStatus.msg)
                swipeLayout.isRefreshing = false
                RxToast.error(resources.getString(R.string.DataError))
            }
            HttpReqType.PAY -> {
                // Closes the GeneratingOrder dialog that httpLoading opened for the same request.
                dismissLoadingDialog()
                Logger.d("获取支付订单号异常" + httpStatus.msg)
                RxToast.error(resources.getString(R.string.DataPayNumber))
            }
            // No loading was shown for orderPayment, so only the toast is needed.
            HttpReqType.unionPay -> {
                    Logger.d("OrderGenerationFailed" + httpStatus.msg)
                    RxToast.error(resources.getString(R.string.OrderGenerationFailed))

            }
            HttpReqType.StripeType -> {
                // Hides the loading shown before getPayClientSecret.
                hideLoading()
                RxToast.error(resources.getString(R.string.NoPaymentReceipt))
            }
            HttpReqType.WEBPAYQUERY -> RxToast.error(resources.getString(R.string.paymentFound))
            // A failed expiry refresh is only logged; the values stored in MMKV keep their old
            // contents.
            HttpReqType.CHECK_LOGIN -> Logger.d("支付成功更新有效期异常" + httpStatus.msg)
            else -> {}
        }
    }

    /**
     * Only these two request types show progress; every other request runs without an indicator.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                swipeLayout.isRefreshing = true
            }
            HttpReqType.PAY -> {
                Logger.d("支付获取订单号")
                showLoading(resources.getString(R.string.GeneratingOrder))
            }
            else -> {}
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                // The refresh spinner is stopped before the code is checked, so it stops for every
                // response code.
                swipeLayout.isRefreshing = false
                val rep = httpStatus.rsp as RechargeInfoRsp
                // "1088" logs out, and "1000" shows the list only when data is present. Any other
                // code shows a toast: for example, code "2001" with a blank message gives
                // FailedRechargeList followed by "（2001）", otherwise "2001:" plus the message.
                when (rep.code) {
                    "1088" -> {
                        RxToast.info(resources.getString(R.string.LoginOut))
                        logout()
                        return
                    }
                    "1000" -> {
                        rep.data?.let {
                            showRechargeList(it)
                        }
                        return
                    }
                    else -> {
                        if (rep.message.isNullOrBlank()) {
                            RxToast.error(resources.getString(R.string.FailedRechargeList) + "（" + rep.code + "）")
                        } else {
                            RxToast.error("${rep.code}:${rep.message}")
                        }
                    }
                }
            }
            HttpReqType.PAY -> {
                    // Closes the dialog from httpLoading before the code check, so it also closes
                    // when order creation is rejected.
                    dismissLoadingDialog()
                    Logger.d("生成订单请求成功")
                val payRsp = httpStatus.rsp as PayRsp
                if (payRsp.code != "1000") {
                    if (payRsp.message.isNullOrBlank()) {
                        RxToast.error(resources.getString(R.string.OrderGenerationFailed) + "（" + payRsp.code + "）")
                    } else {
                        RxToast.error("${payRsp.code}:${payRsp.message}")
                    }
                    return
                }
                // outTradeNo is stored before the dialog opens, so every later webPayStatus call
                // sends this order's number; the URL is only logged.
                outTradeNo = payRsp.data?.outTradeNo!!
                val url = payRsp.data?.payUrl.toString()
                showPaymentDialog(payRsp.data!!)
                Logger.e("支付url：$url")

            }
            // Uses the same code check as PAY. Then payModel 1000 hands appFormat to the Alipay
            // SDK, payModel 0 opens payUrl in a browser, and any other value does nothing.
            HttpReqType.unionPay -> {
                val payRsp = httpStatus.rsp as PayRsp
                if (payRsp.code != "1000") {
                    if (payRsp.message.isNullOrBlank()) {
                        RxToast.error(resources.getString(R.string.OrderGenerationFailed) + "（" + payRsp.code + "）")
                    } else {
                        RxToast.error("${payRsp.code}:${payRsp.message}")
                    }
                    return
                }
                payRsp.data?.let { trade ->
                    when(trade.payModel){
                        1000 -> {
                            // This return leaves httpSuccess itself, because let and run are
                            // inline.
                            val format: String = trade.appFormat ?: run {
                                RxToast.error("订单支付异常,请更换支付方式!")
                                return
                            }
                            // payV2 blocks, so it runs on the IO dispatcher, and its result is
                            // handled in a child coroutine on Main.
                            CoroutineScope(Dispatchers.IO).launch {
                            // 使用 Kotlin 协程启动一个新的协程
                                val result = PayTask(this@MemberRechargeActivity).payV2(format, true)
                                android.util.Log.i("payResult", "result::" + result)

                                // 在主线程中执行操作，例如显示对话框或提示
                                launch(Dispatchers.Main) {
                                    val resultStatus = result["resultStatus"]
                                    val memo = result["memo"]

                                    // Only "9000" starts the status query and shows the
                                    // confirmation dialog; any other status shows PayError
                                    // followed by the memo text.
                                    if (resultStatus == "9000") {
                                        rechargeViewModel.webPayStatus(outTradeNo)
                                        val unionPayDialog = MaterialDialog(this@MemberRechargeActivity)
                                        unionPayDialog.cancelable(true)
                                        unionPayDialog.cornerRadius(null, res = R.dimen.dp_15)
                                        unionPayDialog.customView(
                                            R.layout.pay_sure_dialog_layout,
                                            null,
                                            false,
                                            dialogWrapContent = false,
                                            horizontalPadding = false,
                                            noVerticalPadding = true
                                        )

                                        unionPayDialog.findViewById<TextView>(R.id.tvSure)
                                            .setOnClickListener {
                                                unionPayDialog.dismiss()
                                            }

                                        unionPayDialog.show()
                                    } else {
                                        RxToast.info(resources.getString(R.string.PayError) + memo)
                                    }
                                }
                            }
                            return
                        }
                        0 -> {
                            val webpage = payRsp.data?.payUrl
                            // When payUrl is null, the Intent is created without data.
                            val intent = Intent(Intent.ACTION_VIEW, webpage?.let {
                                Uri.parse(
                                    it
                                )
                            })
                            startActivity(intent)
                            // The confirm dialog's "completed" button queries the order by
                            // outTradeNo, which leads to checkLogin once the server reports it
                            // paid.
                            showPayConfirm { rechargeViewModel.webPayStatus(outTradeNo) }
                            return
                        }
                        else -> {}
                    }
                }


            }
            // A non-"1000" code ends the flow here. Otherwise checkLogin runs so the new expiry
            // gets stored.
            HttpReqType.WEBPAYQUERY -> {
                val rsp = httpStatus.rsp as NormalMessageRsp
                if (rsp.code != "1000") {
                    RxToast.error(resources.getString(R.string.paymentFound))
                    return
                }
                RxToast.success(resources.getString(R.string.upUser))
                rechargeViewModel.checkLogin()
            }
            HttpReqType.CHECK_LOGIN -> {
                val rsp = httpStatus.rsp as CheckLoginRsp
                // Unlike the other responses, this code is an Int, and 0 means success.
                if (rsp.code != 0) {
                    Logger.d("支付成功更新有效期失败：" + rsp.code + rsp.msg)
                    return
                }
                // Missing data stores expired as true and vpn_valid_period as 0L.
                MMKV.defaultMMKV().run {
                    encode("expired", rsp.data?.expired ?: true)
                    encode("vpn_valid_period", rsp.data?.vpnExpireTime ?: 0L)
                }
            }
            HttpReqType.StripeType -> {
                val secretRsp = httpStatus.rsp as PayUploadParamData
                // With data, the loading from the channel dialog stays up until startCheckout
                // hides it; without data, it is hidden here.
                if (secretRsp.data != null) {
                    clientSecret = secretRsp.data?.clientSecret.toString()
                    startCheckout()
                }else{
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }
            HttpReqType.StripeWeChat -> {
                val secretRsp = httpStatus.rsp as PayUploadParamData
                if (secretRsp.data != null) {
                    clientSecret = secretRsp.data?.clientSecret.toString()
                    // The page address is built from the stored current_host, falling back to the
                    // given default, with the client secret passed as the s query parameter.
                    val addressUrl  = MMKV.defaultMMKV().decodeString("current_host", "https://backend.example/")!!
                    val webAddress = Uri.parse("$addressUrl/78zccgy0nsgknh9n4/iiii.html?s=${secretRsp.data?.clientSecret}")
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = webAddress
                    }
                    startActivity(intent)
                    // Unlike the unionPay browser path, "completed" calls checkLogin directly,
                    // without a webPayStatus query.
                    showPayConfirm { rechargeViewModel.checkLogin() }
                }else{
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }

            }
            else -> {}
        }
    }



    override fun onBackPressed() {
            // Sets the same result code 1000 as the back icon before the screen closes.
            setResult(1000, Intent())
            finish()
        super.onBackPressed()

    }
}
