/*
 * Drives a recharge screen: it loads the package list and the point-card balance through
 * RechargeViewModel, lets the user pick a package, and pays either wholly from points or through
 * an order that leads to a QR code, web page, external link or a Stripe Alipay checkout. Each
 * request is reported back through httpLoading, httpSuccess and httpFailure, which switch on the
 * request type and update views, dialogs and the shared fields selectedGrade, pointBalance,
 * outTradeNo and clientSecret. The reply handlers touch views bound in initViews, so those views
 * must be bound before any reply arrives. Each successful payment path ends in
 * viewModel.checkLogin, whose reply stores the new expiry in MMKV and asks NewMainActivity to
 * redraw it.
 */
package com.galdalio.clash.fragment.recharge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alipay.sdk.app.PayTask
import com.chad.library.adapter.base.BaseQuickAdapter
import com.orhanobut.logger.Logger
import com.stripe.android.AlipayAuthenticator
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.confirmAlipayPayment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.SplashHelper
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.fragment.recharge.adapter.RechargeListAdapter
import com.galdalio.clash.net.http.HttpReqType.*
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.BiLaiPayStatusRsp
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.NormalMessageRsp
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.QRPayRsp
import com.galdalio.clash.net.http.entity.QRPayStatusRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.ThreadUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.webview.BZYWebViewNormal

import java.text.DecimalFormat

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Fragment that fills the title bar and container handed to it by BaseFragment.init and keeps all
 * payment state for the current screen.
 */
@Suppress("NAME_SHADOWING", "unused", "RedundantNullableReturnType", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class RechargeFragment : BaseFragment(){

    /**
     * Built on first use from the publishable key held by PaymentConfiguration; requireActivity
     * throws if the fragment is detached at that moment, and the first use happens inside
     * startCheckout's coroutine.
     */
    private val stripeLazy: Lazy<Stripe> = lazy {
        val androidPayConfiguration = PaymentConfiguration.getInstance(requireActivity())
        Stripe(
            requireActivity(),
            androidPayConfiguration.publishableKey
        )
    }
    var dialogDoMainChoose: DialogDoMainChoose? = null
    /**
     * Filled from the StripeType reply and read by startCheckout to confirm the Alipay payment
     * intent.
     */
    private var clientSecret = ""
    private lateinit var viewModel:RechargeViewModel
    private lateinit var rechargeListRv: RecyclerView
    private lateinit var pointCardSurplusSwitch:Switch
    private lateinit var pointLoadingPb: ProgressBar
    private lateinit var pointTv: TextView
    private lateinit var payTv: TextView
    /**
     * Null until a list row is tapped and cleared again by refreshRechargeInfo; onPayClick and
     * onPointSwitchChanged refuse to act while it is null.
     */
    private var selectedGrade:Grade? = null
    /**
     * Kept as the server's raw text so it can be passed back to the view model as is; parsed with
     * toFloat() where compared. Reset to "0" when the balance query answers with an error code or
     * with no data.
     */
    private var pointBalance = "0"
    /**
     * Only read by the QRPAY reply: "1" picks the qr_pay_note_zfb text, any other value picks
     * qr_pay_note_wx.
     */
    private var payType = "1"
    /**
     * Set from the PAY and QRPAY replies and sent back as the key of the later payment status
     * queries.
     */
    private var outTradeNo = ""
    /**
     * Created on the first showLoading call and reused afterwards; closed by dismissLoading and at
     * the start of httpFailure.
     */
    private var loadingDialog: RxDialogShapeLoading? = null
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var payButton: TextView
    /**
     * Holds the latest QR or web pay confirmation dialog so a successful status reply can close
     * it.
     */
    private var payDialog: MaterialDialog?=null
    /**
     * Passed to the web pay activity as the wx_pay_outTradeNo extra.
     */
    private var wxPayOutTradeNo = ""
    private var amountText : String?=null
    /**
     * Updated from the tapped grade only when that grade carries an id, so a grade without one
     * leaves the previous value in place.
     */
    private var gradeId : Int = 0
    /**
     * Closed by hideLoading; it is a separate dialog from loadingDialog.
     */
    var baseLoading: RxDialogShapeLoading? = null

    /**
     * Replaced by the recharge info reply whenever that reply brings a non-empty package list.
     */
    private var customizedProduct = "八爪鱼"

    /**
     * Click handler of the QR dialog's finish button; it asks for the status of the order whose
     * number the QRPAY reply stored.
     */
    private fun onQrPayStatusClick(view:View){
        showLoading(resources.getString(R.string.QueryingPaymentResult))
        viewModel.codePayStatus(outTradeNo)

    }

    /**
     * Wired to the balance text when the balance reply returns an error code; credentials are read
     * from MMKV on each click, and a missing value becomes "" through the default.
     */
    private fun onPointRefreshClick(view:View){
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        viewModel.getPointCardSurplus(username, phToken)
    }

    private fun onExpensesClick(view:View){
        startActivity(Intent(activity,ExpensesRecordActivity::class.java))
    }

    private fun onBackClick(view:View){
        activity?.finish()
    }

    /**
     * Records the tapped grade even when the same row is tapped again, but only a change of row
     * moves the highlight, redraws every row and rewrites the button label. The label uses the
     * amount, e.g. an amount of 30 gives "(¥30.00)"; a null amount leaves the label and gradeId
     * untouched.
     */
    private fun onRechargeItemClick(adapter:RechargeListAdapter, baseQuickAdapter:BaseQuickAdapter<*,*>,view:View,position:Int){
        val data = baseQuickAdapter.getItem(position)
        Logger.d("################$data")
        if (data is Grade){
            selectedGrade = data
            if (adapter.getSelectorPosition() == position) return
            adapter.setSelectorPosition(position)
            adapter.notifyDataSetChanged()
            selectedGrade!!.amount?.toFloat()?.let {
                Log.i("AAAAAAAAA11","${selectedGrade!!.id}")
                if(selectedGrade!!.id != null){
                    Log.i("AAAAAAAAA222","${selectedGrade!!.id!!}")
                    gradeId = selectedGrade!!.id!!
                }
                // At least one integer digit and exactly two decimals, e.g. 30 becomes "¥30.00"
                // and 0.5 becomes "¥0.50".
                val decimalFormat = DecimalFormat("¥#0.00")
                payButton.text = resources.getString(R.string.PayNow) + "(" + decimalFormat.format(it)+")"
            }
        }
    }


    /**
     * payButton and payTv are both bound to tv_pay, so a label written through either lands on the
     * same view.
     */
    private fun initViews(view: View){
        payButton = view.findViewById(R.id.tv_pay)
        swipeLayout = view.findViewById(R.id.swipeLayout)
        payTv = view.findViewById(R.id.tv_pay)
        payTv.text =resources.getString(R.string.PayNow)
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        // A pull to refresh clears the selection and reloads the package list.
        swipeLayout.setOnRefreshListener { refreshRechargeInfo() }
        rechargeListRv = view.findViewById(R.id.rv_recharge_list)

        pointLoadingPb = view.findViewById(R.id.pb_point_loading)
        pointTv = view.findViewById(R.id.tv_point)
        pointCardSurplusSwitch = view.findViewById(R.id.switch_balance)
        pointCardSurplusSwitch.setOnCheckedChangeListener { compoundButton, b -> onPointSwitchChanged(compoundButton, b) }
		payTv.setOnClickListener { onPayClick(it) }
    }

    /**
     * The selection and price label are cleared first because showRechargeList will replace the
     * adapter and its rows. user_id is decoded without a default, so it must already be stored or
     * the !! throws.
     */
    private fun refreshRechargeInfo(){
        selectedGrade = null
        payTv.text =resources.getString(R.string.PayNow)
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        viewModel.getPhRechargeInfo(username, phToken, userId)
    }

    /**
     * With a package chosen, turning the switch on checks the amount against the balance: amount
     * 30 with balance 25 turns the switch back off and warns, and that change re-enters this
     * listener with isChecked false, restoring "(¥30.00)". With balance 40 the label shows
     * "(¥0.00)" because points cover the whole amount. Without a package the switch is forced off.
     */
    private fun onPointSwitchChanged(button: CompoundButton,isChecked:Boolean){
        if (selectedGrade != null) {
            val point = pointBalance.toFloat()
            val amount = selectedGrade!!.amount?.toFloat()
            amount?.let{
                val decimalFormat = DecimalFormat("¥#0.00")
                if (isChecked){
                    if (it > point){
                        pointCardSurplusSwitch.isChecked = false
                        RxToast.warning(resources.getString(R.string.InsufficientPoints))
                    }else{
                        payButton.text = resources.getString(R.string.PayNow)+"(¥0.00)"
                    }
                }else{
                    payButton.text = resources.getString(R.string.PayNow) + "(" + decimalFormat.format(it)+")"
                }
            }
        } else {
			    RxToast.warning(resources.getString(R.string.PleaseChoosePackage))
                pointCardSurplusSwitch.isChecked = false
        }
    }

    /**
     * Needs a chosen package. With the switch on and a parseable amount, the whole package is paid
     * from points and the method returns; otherwise an order is requested with pay type "1" and
     * its reply arrives as PAY.
     */
    private fun onPayClick(view: View){
        if (selectedGrade == null) {
            RxToast.info(resources.getString(R.string.selectRechargeAmount))
            return
        }
        if (pointCardSurplusSwitch.isChecked){
            val surplus = pointBalance.toFloat()
            val balance = selectedGrade!!.amount?.toFloat()
            balance?.let {
                Logger.d("纯点卡支付")
                // The raw balance text is sent along with the grade; the switch listener has
                // already turned the switch off if the amount exceeded the balance when it was
                // switched on.
                viewModel.purePointCardPayment(selectedGrade!!,pointBalance)
                return
            }
        }else{
            amountText = selectedGrade!!.amount.toString()
        }
        amountText = selectedGrade!!.amount.toString()
        activity?.let { viewModel.pay("1",selectedGrade!!,pointBalance) }
    }

    /**
     * Shown for the PAY reply's trade; it returns silently when the trade has no payType or the
     * fragment has no activity. The dialog can be cancelled with back or an outside tap, and its
     * back icon also closes it.
     */
    private fun showBackupPaymentDialog(data: Trade) {
        if (data.payType == null) {
            return
        }
        val activity = activity ?: return
        val dialog = MaterialDialog(activity).cancelable(true)
            .cornerRadius(res = R.dimen.dp_10)
            .customView(R.layout.backup_payment_dialog, scrollable = false, noVerticalPadding = true, horizontalPadding = false)
        val customView = dialog.getCustomView()

        val ivBack = customView.findViewById<AppCompatImageView>(R.id.ivBack)

        ivBack.setOnClickListener {
            dismissBackupDialog(dialog,it)
        }

        dialog.show()
    }

    /**
     * Called when loading recharge info fails. The helper's callback reports a boolean; only true
     * shows the domain dialog, built once and reused, with its listeners set again on each
     * showing. Both retry and choosing a list item request recharge info again, and a successful
     * reply closes the dialog. The try covers only creating the helper and registering the
     * callback, because the coroutine body runs later.
     */
    private fun showDomainList(){
        try {
            val splashHelper = SplashHelper(viewModel)
            splashHelper.getHostWithFallback {
                //切换主线程
                MainScope().launch {
                    if (it){
                        if (dialogDoMainChoose == null){
                            dialogDoMainChoose = DialogDoMainChoose(activity)
                        }
                        if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing){
                            dialogDoMainChoose?.setOnTryButtonListener(object : DialogDoMainChoose.OnTryButtonListener{
                                override fun cancel() {
                                    com.pelvarel.vpn.common.log.Log.d("tryButton CHECK_LOGIN cancel")
                                    dialogDoMainChoose?.dismiss()
                                }

                                override fun tryButton() {
                                    val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                                    val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                                    val userId = MMKV.defaultMMKV().decodeString("user_id")!!
                                    viewModel.getPhRechargeInfo(username, phToken, userId)
                                }
                            })
                            dialogDoMainChoose?.setOnListItemListener(object : DialogDoMainChoose.OnListItemListener{
                                override fun listItemClick() {
                                    val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                                    val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                                    val userId = MMKV.defaultMMKV().decodeString("user_id")!!
                                    viewModel.getPhRechargeInfo(username, phToken, userId)
                                }
                            })
                            dialogDoMainChoose?.show()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reuses one dialog, replacing only its text, so repeated calls while it is open just change
     * the message. It cannot be cancelled by the user and closes only through dismissLoading or
     * httpFailure. Nothing happens while the fragment has no activity.
     */
    private fun showLoading(content:String){
        activity?.let {
            if (loadingDialog == null) loadingDialog = RxDialogShapeLoading(it)
            loadingDialog!!.setLoadingText(content)
            loadingDialog!!.setCancelable(false)
            if (!loadingDialog!!.isShowing) loadingDialog!!.show()
        }
    }

    /**
     * Confirms the Stripe payment intent named by clientSecret as an Alipay payment. The suspend
     * call hands the order string to the Alipay PayTask, which shows its own loading screen
     * because the second argument is true. Any exception from either ends in onFailure through
     * runCatching. GlobalScope runs off the main thread, so each toast is posted through
     * ThreadUtils.runOnUiThread.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun startCheckout(){
        //启动新的协程来处理支付流程
        GlobalScope.launch {
            runCatching {
                getStripe().confirmAlipayPayment(
                    ConfirmPaymentIntentParams.createAlipay(clientSecret),
                    AlipayAuthenticator { orderInfo: String ->
                        PayTask(requireActivity()).payV2(orderInfo, true)
                    }
                )
            }.fold(
                onSuccess = { paymentIntentResult ->
                    val paymentIntent = paymentIntentResult.intent
                    hideLoading()
                    when(paymentIntent.status){
                        // Succeeded shows the completion toast; RequiresAction is treated as the
                        // user cancelling, and every other status is only logged.
                        StripeIntent.Status.Succeeded->{
                            Log.i(
								"startCheckout",
								"支付成功"
							)
                            ThreadUtils.runOnUiThread {
                                RxToast.info(getString(R.string.PaymentCompleted))
                            }
                        }
                        StripeIntent.Status.RequiresAction->{
                            Log.i("startCheckout","RequiresAction")
                            ThreadUtils.runOnUiThread {
                                RxToast.info(getString(R.string.PaymentCancellation))
                            }
                        }
                        else->{
                            Log.i("startCheckout","status::" +paymentIntent.status)
                        }
                    }
                },
                onFailure = {
                    Log.i("startCheckout","支付失败${it.message}")
                    hideLoading()
                    ThreadUtils.runOnUiThread {
                        RxToast.info(getString(R.string.NoPaymentReceipt))
                    }
                }
            )
        }
    }

    /**
     * The first call creates the Stripe client through stripeLazy; later calls return the same
     * instance.
     */
    private fun getStripe(): Stripe {
        return stripeLazy.value
    }

    /**
     * Finish button of the web pay confirmation dialog; queries the order number stored by the
     * latest PAY or QRPAY reply.
     */
    private fun onWebPayStatusClick(view: View){
        showLoading(resources.getString(R.string.QueryingPaymentResult))
        viewModel.webPayStatus(outTradeNo)
    }

    private fun dismissBackupDialog(dialog: MaterialDialog,view:View) {
        dialog.dismiss()

    }

    /**
     * Closes the confirmation dialog without querying, leaving the order status unknown to this
     * screen.
     */
    private fun dismissWebPayDialog(dialog: MaterialDialog, view:View) {
        dialog.dismiss()
    }


    /**
     * cancel also runs any cancel listener before dismissing the dialog.
     */
    private fun dismissLoading(){
        if (loadingDialog != null && loadingDialog!!.isShowing) loadingDialog!!.cancel()
    }

    private fun onPointRetryClick(view:View){
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        viewModel.getPointCardSurplus(username, phToken)
    }

    /**
     * Builds a new adapter each time, so a previous highlight does not carry over. The click
     * listener passes the adapter along so onRechargeItemClick can read and move the selection.
     * The layout manager uses the application context.
     */
    fun showRechargeList(recharge:MutableList<Grade>){
        val adapter =  RechargeListAdapter(R.layout.recharge_list_item_layout)
        adapter.animationEnable = false
        rechargeListRv.layoutManager= LinearLayoutManager(CommonUtils.getApp())
        adapter.data = recharge
        rechargeListRv.adapter = adapter
        adapter.setOnItemClickListener { baseQuickAdapter, view, i -> onRechargeItemClick(adapter, baseQuickAdapter, view, i) }
    }

    /**
     * Opens the web pay page for a result with pay_type "2", the payment URL and the stored trade
     * number, then at once shows a non-cancellable confirmation dialog over this fragment, so on
     * return the user either asks for the payment status or closes the dialog. The page's result
     * comes back in onActivityResult under REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY.
     */
    fun goWebPay(it: Activity,realPayUrl:String) {
        val intent = Intent(context, BZYWebViewNormal::class.java)

        intent.putExtra("pay_type", "2")
        intent.putExtra("url", realPayUrl)
        intent.putExtra("wx_pay_outTradeNo", wxPayOutTradeNo)


        startActivityForResult(intent, REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY)
        val dialog = MaterialDialog(it).cancelable(false).cornerRadius(res = R.dimen.dp_10).customView(R.layout.payconfirm_dialog_layout, scrollable = false, noVerticalPadding = true, horizontalPadding = false)
        val customView = dialog.getCustomView()
        val tv_pay_finish = customView.findViewById<TextView>(R.id.tv_pay_finish)
        tv_pay_finish.setOnClickListener { onWebPayStatusClick(it) }
        val tv_pay_cancle = customView.findViewById<TextView>(R.id.tv_pay_cancle)
        tv_pay_cancle.setOnClickListener { dismissWebPayDialog(dialog,it) }
        dialog.show()
        payDialog = dialog
    }

    /**
     * Acts only on baseLoading; the dialog opened by showLoading is closed by dismissLoading
     * instead.
     */
    fun hideLoading() {
        if (baseLoading != null && baseLoading!!.isShowing) baseLoading?.cancel()
    }

    /**
     * Closes the loading dialog for every failed request, then picks the toast text by request
     * type. CHECK_LOGIN is logged first and then falls to the else branch, like any type without
     * its own branch; that branch appends the request type to the message.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (loadingDialog != null && loadingDialog!!.isShowing) loadingDialog!!.cancel()
        if (CHECK_LOGIN == httpStatus.reqType){
            Logger.d("微信或者支付宝支付成功更新有效期异常")
        }
        val content = when(httpStatus.reqType){
            // Stops the refresh spinner and offers the domain dialog so the user can retry against
            // another host.
            GET_RECHARGE_INFO -> {
                showDomainList()
                Logger.d("获取充值续费信息异常" + httpStatus.msg)
                swipeLayout.isRefreshing = false
                resources.getString(R.string.DataError) }
            // Turns the switch off and replaces the spinner with a retry text that requests the
            // balance again.
            GET_POINTCARD_SURPLUS -> {
                Logger.d("获取点卡余额异常"+httpStatus.msg)
                if (pointCardSurplusSwitch.isChecked)pointCardSurplusSwitch.isChecked = false
                pointLoadingPb.visibility = View.GONE
                pointTv.visibility = View.VISIBLE
                pointTv.text = resources.getString(R.string.retry)
                pointTv.setOnClickListener { onPointRetryClick(it) }
				resources.getString(R.string.AbnormalPointCard) }
            PAY -> {
                Logger.d("获取支付订单号异常"+ httpStatus.msg)
                resources.getString(R.string.DataPayNumber) }
            APP_ALI_PAY -> { Logger.d("支付宝支付异常" + httpStatus.msg)
				resources.getString(R.string.AlipayDataError) }
            PURE_POINT_CARD_PAYMENT -> { Logger.d("纯点卡支付异常" + httpStatus.msg)
				resources.getString(R.string.PayCardException) }
            QRPAY -> {
                resources.getString(R.string.AbnormalQRCode)
            }
            WEBPAYQUERY -> {
                resources.getString(R.string.paymentResultsFailed)
            }

            BILAIPAYSTATUS ->{
                resources.getString(R.string.paymentResultsFailed)
            }

            BILAIPAY->{
                resources.getString(R.string.paymentResultsFailed)
            }

            StripeType->{
                hideLoading()
                resources.getString(R.string.NoPaymentReceipt)
            }

            APP_WX_PAY -> {  Logger.d("微信支付异常" + httpStatus.msg)
				resources.getString(R.string.weChatPayError) }

            else ->{
                hideLoading()
                Logger.d("${httpStatus.reqType}${resources.getString(R.string.RequestException)}${httpStatus.msg}")
                resources.getString(R.string.RequestException) + httpStatus.reqType }

        }
        RxToast.error(content)
    }

    /**
     * Shows progress for the request types listed; other types, such as StripeType, BILAIPAY and
     * CHECK_LOGIN, show nothing here.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when(httpStatus.reqType){

            // The switch is disabled while the balance loads, so it cannot be toggled against an
            // old balance; a successful reply enables it again only for a positive balance.
            GET_POINTCARD_SURPLUS -> {
                Logger.d("开始获取点卡余额")
                pointCardSurplusSwitch.isEnabled = false
                pointLoadingPb.visibility = View.VISIBLE
                pointTv.visibility = View.GONE }
            GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                swipeLayout.isRefreshing = true
            }
            PAY -> {
                Logger.d("支付获取订单号")
                showLoading(resources.getString(R.string.GeneratingOrder))
            }
            APP_ALI_PAY -> {
                Logger.d("RechargeFragment：支付宝支付")
                showLoading(resources.getString(R.string.RequestingPayment))
            }
            PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付")
				showLoading(resources.getString(R.string.PaymentIn))
			}

            QRPAY -> {
                showLoading(resources.getString(R.string.GeneratingOrder))
            }
            QRPAYSTATU -> {
                showLoading(resources.getString(R.string.QueryingPaymentResult))
            }
            WEBPAYQUERY -> {
                showLoading(resources.getString(R.string.QueryingPaymentResult))
            }
        }
    }

    /**
     * Success codes differ by reply type: the string "1000" for NormalRsp, RechargeInfoRsp, PayRsp
     * and NormalMessageRsp, the number 1000 for the QR and BiLai status replies, and 0 for
     * CheckLoginRsp.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            GET_POINTCARD_SURPLUS -> {
                Logger.d("获取点卡余额请求成功")
                pointLoadingPb.visibility = View.GONE
                pointTv.visibility = View.VISIBLE
                // Turning the switch off here re-enters onPointSwitchChanged, which restores the
                // full price label when a package is selected.
                if (pointCardSurplusSwitch.isChecked)pointCardSurplusSwitch.isChecked = false
                val rsp = httpStatus.rsp as NormalRsp
                //当请求点卡余额出错时
                if (rsp.code != "1000"){
                    pointTv.text = resources.getString(R.string.retry)
                    pointBalance = "0"
                    pointTv.setTextColor(resources.getColor(R.color.white_50))
                    pointTv.setOnClickListener { onPointRefreshClick(it) }
                }
                else{
                    pointBalance = if (rsp.data.isNullOrEmpty()) "0" else rsp.data
                    // The switch is enabled only for a positive balance, e.g. "25" or "0.50" enables
                    // it and "0" or no data keeps it disabled.
                    pointCardSurplusSwitch.isEnabled = pointBalance.toFloat() > 0
                    pointTv.setTextColor(resources.getColor(R.color.white))
					pointTv.text =
						resources.getString(R.string.RemainingPoints) + ": " + if (rsp.data.isNullOrEmpty()) "0.00" else rsp.data
                }
            }
            GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                // Any reply means the current host answered, so the domain dialog is no longer
                // needed.
                dialogDoMainChoose?.dismiss()
                swipeLayout.isRefreshing = false
                val rsp = httpStatus.rsp as RechargeInfoRsp
                //当获取充值续费信息出错时
                if (rsp.code != "1000"){
                    val code = rsp.code
                    val message = rsp.message
                    if (message.isNullOrBlank()) {
                        RxToast.error(resources.getString(R.string.FailedRechargeList) + "（$code）")
                    } else {
                        RxToast.error("$code:$message")
                    }
                    return
                }
                val rechargeInfo = rsp.data
                rechargeInfo?.let {
                    Logger.d("AAAAAAAAAAA:::" + it.grade)
                    val grade = it.grade
                    if (grade != null) {
                        val size = grade.size
                        Logger.d("AAAAAAAAAAA:::" + grade + " size " + size)
                        // A null or empty package list leaves the current list and
                        // customizedProduct as they were; a non-empty list requires
                        // customizedProduct to be present or the !! throws.
                        if (grade.size > 0) {
                            customizedProduct = it.customizedProduct!!
                            showRechargeList(grade)
                        }
                    }
                }
            }
            PAY -> {
                dismissLoading()
                Logger.d("生成订单请求成功")
                val rsp = httpStatus.rsp as PayRsp
                //当生成订单报错时
                if (rsp.code != "1000"){
                    val code = rsp.code
                    val message = rsp.message
                    if (message.isNullOrBlank()) {
                        RxToast.error(resources.getString(R.string.OrderGenerationFailed) + "（$code）")
                    } else {
                        RxToast.error("$code:$message")
                    }
                    return
                }
                // The order number is kept for later status queries; the pay URL is only logged
                // here.
                outTradeNo = rsp.data?.outTradeNo!!
                val url = rsp.data?.payUrl.toString()
                showBackupPaymentDialog(rsp.data!!)
                Logger.e("支付url："+url)
            }

            PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付请求成功")
                // The balance is requested again before the reply code is checked, so the shown
                // balance refreshes whether the point payment succeeded or failed.
                val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                viewModel.getPointCardSurplus(username, phToken)

                dismissLoading()
                val rsp = httpStatus.rsp as NormalMessageRsp
                //当纯点卡支付出错时
                if (rsp.code != "1000"){
                    val code = rsp.code
                    val message = rsp.message
                    if (message.isNullOrBlank()) {
                        RxToast.error(resources.getString(R.string.PointCardFailed) + "（$code）")
                    } else {
                        RxToast.error("$code:$message")
                    }
                    return
                }
                RxToast.success(resources.getString(R.string.PointCardSuccessful))
                //点卡支付成功，更新有效期
                Logger.d("点卡支付成功更新有效期")
                // Success updates the account's expiry through the CHECK_LOGIN reply.
                viewModel.checkLogin()
            }

            QRPAY -> {
                dismissLoading()
                val rsp = httpStatus.rsp as QRPayRsp
                // This reply's code is numeric, so a null code counts as failure as well.
                if (rsp.code == null || rsp.code != 1000){
                    RxToast.error(resources.getString(R.string.FailedPaymentQRCode))
                    return
                }
                val codeUrl = rsp.data?.code_url
                // Stored so onQrPayStatusClick can ask for this order's status.
                outTradeNo = rsp.data?.outTradeNo!!
                activity?.let {
                    val dialog = MaterialDialog(it).cancelable(false).cornerRadius(res = R.dimen.dp_10).customView(R.layout.qrpay_dialog_layout, scrollable = false, noVerticalPadding = true, horizontalPadding = false)
                    val customView = dialog.getCustomView()
                    if(payType == "1") {
						customView.findViewById<TextView>(R.id.tv_qr_pay_note)
							.setText(R.string.qr_pay_note_zfb)
                    } else {
						customView.findViewById<TextView>(R.id.tv_qr_pay_note)
							.setText(R.string.qr_pay_note_wx)
                    }
                    val iv_qr = customView.findViewById<ImageView>(R.id.iv_qr)
                    // ZXing encodes the URL into a bit matrix of at least 400 by 400; the bitmap
                    // takes the matrix's own size, and each set bit becomes a black pixel and each
                    // clear bit a white one. RGB_565 is enough for the two colours.
                    val matrix = QRCodeWriter().encode(codeUrl, BarcodeFormat.QR_CODE, 400, 400)
                    val qrBitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
                    for (x in 0 until matrix.width) for (y in 0 until matrix.height)
                        qrBitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                    iv_qr.setImageBitmap(qrBitmap)

                    val tv_pay_finish = customView.findViewById<TextView>(R.id.tv_pay_finish)
                    tv_pay_finish.setOnClickListener { onQrPayStatusClick(it) }

                    dialog.show()
                    payDialog = dialog
                }
            }
            // On success the QR dialog closes and the expiry is refreshed; on failure the dialog
            // stays open so the user can ask again after paying.
            QRPAYSTATU -> {
                dismissLoading()
                val rsp = httpStatus.rsp as QRPayStatusRsp
                if (rsp.code == null || rsp.code != 1000){
                    RxToast.error(resources.getString(R.string.paymentFound))
                    return
                }
                RxToast.success(resources.getString(R.string.upUser))
                payDialog?.dismiss()
                viewModel.checkLogin()

            }
            // Same handling as the QR status reply, but for the web pay query and with the string
            // code "1000".
            WEBPAYQUERY -> {
                dismissLoading()
                val rsp = httpStatus.rsp as NormalMessageRsp
                if (rsp.code != "1000"){
                    RxToast.error(resources.getString(R.string.paymentFound))
                    return
                }
                RxToast.success(resources.getString(R.string.upUser))
                payDialog?.dismiss()
                viewModel.checkLogin()
            }

            // Opens the returned pay URL in whatever app handles ACTION_VIEW for it; no loading
            // dialog is closed here.
            unionPay-> {
                val rsp = httpStatus.rsp as PayRsp
                if (rsp.code != "1000"){
                    val code = rsp.code
                    val message = rsp.message
                    if (message.isNullOrBlank()) {
                        RxToast.error(resources.getString(R.string.OrderGenerationFailed) + "（$code）")
                    } else {
                        RxToast.error("$code:$message")
                    }
                    return
                }
                rsp.data?.let {
                    val uri = Uri.parse(rsp.data!!.payUrl)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }

            // Only a CheckLoginRsp with code 0 is applied; any other code is logged and ignored,
            // as is any other reply type.
            CHECK_LOGIN ->{
                Logger.d("支付成功更新有效期")
                val rspdata = httpStatus.rsp

                if (rspdata is CheckLoginRsp){
                    if (rspdata.code == null || rspdata.code != 0) {
                        val code = rspdata.code
                        val msg = rspdata.msg
                        Logger.d("微信或者支付宝支付成功更新有效期失败：$code$msg")
                        return
                    }
                    Logger.d("支付成功更新有效期$activity")
                    val userData = rspdata.data

					MMKV.defaultMMKV().run {
                        // Missing values fall back to expired true and a validity period of 0, so
                        // an empty reply marks the account as expired.
                        encode("expired", userData?.expired?:true)
                        encode("vpn_valid_period", userData?.vpnExpireTime?: 0L)

                    }
                    //显示有效期
					if (activity is NewMainActivity) {
                        (activity as NewMainActivity).setExpireDate()
                    }

                }
            }

            // Same success handling as the QR status reply: toast, close the pay dialog and
            // refresh the expiry.
            BILAIPAYSTATUS -> {
                //支付状态查询
                dismissLoading()
                val rsp = httpStatus.rsp as BiLaiPayStatusRsp
                if (rsp.code == null || rsp.code != 1000){
                    RxToast.error(resources.getString(R.string.paymentFound))
                    return
                }
                RxToast.success(resources.getString(R.string.upUser))
                payDialog?.dismiss()
                viewModel.checkLogin()
            }
            
            BILAIPAY ->{
                dismissLoading()
            }

			// A reply with data starts the Stripe Alipay checkout using its client secret; without
			// data the loading is hidden and the no-receipt toast is shown.
			StripeType->{
                val rsp = httpStatus.rsp as PayUploadParamData
                if (rsp.data != null){
                    clientSecret = rsp.data!!.clientSecret.toString()
                    startCheckout()
                }else{
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }





            else -> {}
        }
    }


    /**
     * Shows the title bar with a back button that finishes the activity and a right-hand text that
     * opens the expenses record. The layout is inflated with the application context, its views
     * are bound by initViews, and only then is it added to the container.
     */
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.VISIBLE
        moreTv.visibility = View.VISIBLE
        titleTv.visibility = View.VISIBLE
        moreTv.setOnClickListener { onExpensesClick(it) }
        backIv.setOnClickListener { onBackClick(it) }
        titleTv.text = resources.getString(R.string.recharge)
        moreTv.text = resources.getString(R.string.expenses_record)
        val view = View.inflate(CommonUtils.getApp(), R.layout.fragment_recharge_new, null)
        initViews(view!!)
        container.addView(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so it survives configuration changes together
        // with it.
        viewModel = ViewModelProvider(this).get(RechargeViewModel::class.java)

        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // First load of the package list; user_id must already be stored, since it is decoded
        // without a default and then asserted non-null.
        viewModel.getPhRechargeInfo(username, phToken, userId)
        observe(this,viewModel)
    }

    /**
     * Handles only the web pay activity's result: codes 1, 2 and 1001 each show the update toast
     * and refresh the expiry, while any other code, including a cancelled result, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY){
            when(resultCode){
                1->{
                    viewModel.checkLogin()
                    RxToast.success(resources.getString(R.string.upUser),1)
                    Log.e("data","微信或者支付宝支付成功更新有效期")
                }
                2->{
                    viewModel.checkLogin()
                    RxToast.success(resources.getString(R.string.upUser),1)
                    Log.e("data","微信或者支付宝支付成功更新有效期")
                }
                1001->{
                    RxToast.success(resources.getString(R.string.upUser),1)
                    viewModel.checkLogin()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    companion object{
        /**
         * Request code that marks results coming back from the web pay activity started by
         * goWebPay.
         */
        const val REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY = 1000
    }





}
