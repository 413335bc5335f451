/*
 * A screen for redeeming a point card and showing the remaining point balance. onCreate obtains
 * the view model, subscribes to its status callbacks and asks for the balance at once. The
 * recharge button checks the typed card number before handing it to the view model. Loading,
 * success and failure callbacks all branch on the request type tag the view model attached, so the
 * two requests share one handler set. They also share one lazily created loading dialog, and a
 * successful recharge starts a new balance query.
 */
package com.galdalio.clash.act

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.orhanobut.logger.Logger
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalMessageRsp
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class MyPointCardActivity: BaseActivity() {

    /** 充值点卡 */
    lateinit var pointCardIdEt : EditText
    lateinit var pointCardRechargeTv : TextView
    lateinit var pointCardBalanceTv : TextView

    lateinit var pointCardVM: MyPointCardVM
    lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_pointcard)
        showTitleBar("我的点卡")
        pointCardVM = ViewModelProvider(this).get(MyPointCardVM::class.java)
        // Subscribes this activity to the view model's status callbacks before the first balance
        // request below is issued.
        observe(this, pointCardVM)
        bindViews()
        //查询余额
        pointCardVM.getPointCardSurplus()
    }

    private fun bindViews() {
        pointCardIdEt = findViewById(R.id.et_point_card_id)
        pointCardRechargeTv = findViewById(R.id.tv_point_card_recharge)
        pointCardBalanceTv = findViewById(R.id.tv_point_card_balance)
        pointCardRechargeTv.setOnClickListener {
            submitPointCard()
        }
    }

    fun submitPointCard(){
        // Guards against a click arriving before bindViews has assigned the field, which would
        // otherwise throw on access.
        if (!::pointCardIdEt.isInitialized) {
            return
        }
        // Trimming first keeps pasted leading or trailing spaces from failing the length check
        // below.
        val cardId = pointCardIdEt.text.toString().trim()
        if(cardId.isEmpty()){
            RxToast.warning("请输入点卡卡号")
        }else{
            // The whole string must be exactly 16 ASCII letters or digits. For example,
            // "AB12cd34EF56gh78" passes, while 15 characters or any dash or space fails.
            val regex = "^[a-z0-9A-Z]{16}\$"
            val isMatch = Regex(regex).matches(cardId)
            if(isMatch){
                pointCardVM.rechargePointCard(cardId)
            }else{
                RxToast.warning("您输入点卡卡号有误，请查证后输入！")
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if(httpStatus.reqType==HttpReqType.POINT_CARD_RECHARGE){
            // The dialog is only created by httpLoading, so a failure reported before any loading
            // status would otherwise hit an uninitialized property.
            if (::rxDialogShapeLoading.isInitialized) {
                rxDialogShapeLoading.cancel()
            }
            Logger.d("点卡充值异常:${httpStatus.msg}")
            RxToast.error("点卡充值异常")
        }else if(httpStatus.reqType==HttpReqType.GET_POINTCARD_SURPLUS){
            if (::rxDialogShapeLoading.isInitialized) {
                rxDialogShapeLoading.cancel()
            }
            Logger.d("查询点卡余额异常:${httpStatus.msg}")
            RxToast.error("查询点卡余额异常")
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        if(httpStatus.reqType==HttpReqType.POINT_CARD_RECHARGE){
            // A single dialog is created on first use and reused for both requests, with only its
            // message changing. The isShowing check avoids calling show again while a request is
            // already displaying it.
            if (!::rxDialogShapeLoading.isInitialized) {
                rxDialogShapeLoading = RxDialogShapeLoading(this)
            }
            rxDialogShapeLoading.setMessage("正在充值，请稍后...")
            if (!rxDialogShapeLoading.isShowing) {
                rxDialogShapeLoading.show()
            }
        }else if(httpStatus.reqType==HttpReqType.GET_POINTCARD_SURPLUS){
            if (!::rxDialogShapeLoading.isInitialized) {
                rxDialogShapeLoading = RxDialogShapeLoading(this)
            }
            rxDialogShapeLoading.setMessage("正在查询点卡余额，请稍后...")
            if (!rxDialogShapeLoading.isShowing) {
                rxDialogShapeLoading.show()
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if(httpStatus.reqType==HttpReqType.POINT_CARD_RECHARGE){
            if (::rxDialogShapeLoading.isInitialized) {
                rxDialogShapeLoading.cancel()
            }
            // Responses of any other type are ignored, although the dialog has already been
            // dismissed above.
            if(httpStatus.rsp is NormalMessageRsp){
                val rsp = httpStatus.rsp
                // Only code "1000" counts as success. Any other code is shown glued to the
                // message, so code "2001" with message "x" displays "2001x".
                if(rsp.code=="1000"){
                    RxToast.info("点卡充值成功！")
                    // The input is cleared only on success, so a rejected card number stays in the
                    // field for correction.
                    pointCardIdEt.text.clear()
                    //重新查询余额
                    pointCardVM.getPointCardSurplus()
                }else{
                    RxToast.error(rsp.code + rsp.message)
                }
            }
        } else if(httpStatus.reqType==HttpReqType.GET_POINTCARD_SURPLUS){
            if (::rxDialogShapeLoading.isInitialized) {
                rxDialogShapeLoading.cancel()
            }
            if(httpStatus.rsp is NormalRsp){
                val rsp = httpStatus.rsp
                if(rsp.code=="1000"){ // 显示余额
                    // API 24 and later use the overload that takes flags, and older devices fall
                    // back to the single-argument form.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        pointCardBalanceTv.text = Html.fromHtml("剩余点数：${rsp.data}", Html.FROM_HTML_MODE_LEGACY)
                    }else{
                        pointCardBalanceTv.text = Html.fromHtml("剩余点数：${rsp.data}")
                    }
                }else { //接口访问异常
                    RxToast.error(rsp.code + rsp.message)
                }
            }
        }
    }
}
