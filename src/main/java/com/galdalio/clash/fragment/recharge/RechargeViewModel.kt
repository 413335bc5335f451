/*
 * Builds the requests behind recharge and payment: account and point-card lookups, login checks,
 * order payment, client-secret fetches, point-card and web/app payments, and order-status polls.
 * Each method collects the stored phone number and token (saved in MMKV under "remember_username",
 * "ph_token" and sometimes "user_id") together with its arguments into a string map. It then
 * creates an HttpApi proxy from NetService and hands the matching call to the inherited doAsync
 * tagged with an HttpReqType. Results come back through PublicViewMode under that tag, not as
 * return values, so callers tell responses apart by type.
 */
package com.galdalio.clash.fragment.recharge

import android.util.Log
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.Trade
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RechargeViewModel : PublicViewMode() {


    /**
     * 获取充值续费信息
     * @param userName 手机号
     * @param phToken token
     * @param userId 用户id
     */
    fun getPhRechargeInfo(userName: String, phToken: String, userId: String) {
        Logger.d("获取充值续费信息")
        // Unlike most methods here, the phone, token and user id come from the caller rather than
        // from MMKV.
        val map = hashMapOf(
            "phoneNumber" to userName,
            "userId" to userId,
            "phToken" to phToken
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GET_RECHARGE_INFO) {
            api.phRechargeInfo(map)
        }
    }

    /**
     * 获取点卡剩余信息
     * @param userName 手机号
     * @param phToken token
     */
    fun getPointCardSurplus(userName: String, phToken: String) {
        Logger.d("获取点卡信息")
        val map = hashMapOf(
            "phoneNumber" to userName,
            "phToken" to phToken
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GET_POINTCARD_SURPLUS) {
            api.getPointCardSurplus(map)
        }
    }

    /*检查用户是否登陆 */
    fun checkLogin() {
        // Uses the EncodeStr proxy and doAsyncEncodeStr, which also receives CheckLoginRsp as the
        // type to decode the reply into.
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            // Token and phone are read inside the block passed to doAsyncEncodeStr, not before it.
            // A missing key decodes to the "" default, so the !! does not throw on a fresh
            // install.
            val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val map = mutableMapOf(
                "phToken" to ph,
                "phoneNumber" to phone,
            )
            api.checkLogin(map)
        }
    }

    /**
     * 订单支付
     */
    fun orderPayment(params: Trade, payModel: Int, payType: Int, payParam: String) {
        Log.i("RechargeViewModel", "params:$params")
        Log.i("payType", "payType:$payType")
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            // Both Int arguments are turned into strings so that every map value is a String. For
            // example, payModel 1 is sent as "1".
            val map = hashMapOf(
                "phoneNumber" to phone,
                "totalFee" to params.totalFee,
                "outTradeNo" to params.outTradeNo,
                "payModel" to payModel.toString(),
                "payType" to payType.toString(),
                "payParam" to payParam,
            )

         val api = NetService.instances.createHttps(HttpApi::class.java)
            doAsync(HttpReqType.unionPay) {
                api.orderPayment(map)
            }
        }

    /**
     * 获取Stripe支付秘钥
     */
    fun getPayClientSecret(productID: Int) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = hashMapOf(
            "phoneNumber" to phone,
            "phToken" to ph
        )
        // The product id goes in a JSON body, not in the query map. For example, productID 5
        // serializes to {"id":5}, posted as application/json.
        val productMap = hashMapOf(
            "id" to productID,
        )
        val json: String = Gson().toJson(productMap)
        val postBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.StripeType) {
            api.getPayClientSecret(map, postBody)
        }
    }
    /**
     * 获取Stripe微信支付秘钥
     */
    fun getWeChatPayClientSecret(productID: Int) {
        // Identical to getPayClientSecret, including the same api.getPayClientSecret call. Only
        // the HttpReqType tag differs, so the two results can be told apart.
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = hashMapOf(
            "phoneNumber" to phone,
            "phToken" to ph
        )
        val productMap = hashMapOf(
            "id" to productID,
        )
        val json: String = Gson().toJson(productMap)
        val postBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.StripeWeChat) {
            api.getPayClientSecret(map, postBody)
        }
    }

    /**
     *  支付
     * @param payType 支付类型，为1或2时不使用点卡
     * @param grade 会员等级实例
     * @param point 点卡
     */
    fun pay(payType: String, grade: Grade, point: String) {
        Logger.d("支付")
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // "user_id" is read without a default, so a user id must already be stored before this
        // method is called.
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // Pay types "1" and "2" always send pointCard "0" and ignore point. Any other value passes
        // point through. For example, payType "3" with point "A1" sends "A1".
        val pointCard = if (payType == "1" || payType == "2") {
            "0"
        } else {
            point
        }
        // totalFee is built by string concatenation, so grade.amount is sent in its toString form.
        // terminalType is always "2".
        val map = hashMapOf(
            "phoneNumber" to phone,
            "userId" to userId,
            "phToken" to ph,
            "totalFee" to "" + grade.amount,
            "rechargeDays" to grade.days.toString(),
            "payType" to payType,
            "pointCard" to pointCard,
            "terminalType" to "2"
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.PAY) {
            api.phPay(map)
        }
    }


    /**
     * 纯点卡支付
     * @param grade 会员等级实例
     * @param pointCard 点卡卡号
     */
    fun purePointCardPayment(grade: Grade, pointCard: String) {
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // Builds the same fields as pay, but payType is fixed at "3" and the card number goes in
        // unchanged.
        val map = hashMapOf(
            "phoneNumber" to phone,
            "userId" to userId,
            "phToken" to ph,
            "totalFee" to "" + grade.amount,
            "rechargeDays" to grade.days.toString(),
            "payType" to "3",
            "pointCard" to pointCard,
            "terminalType" to "2"
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.PURE_POINT_CARD_PAYMENT) {
            api.appPcPointCardPay(map)
        }
    }

    /**
     * web支付
     * @param outTradeNo 订单号
     * @param grade 会员等级实例
     * @param actualPaymentAmount 实际支付金额
     */
    fun BiLaiWebPay(
        outTradeNo: String,
        grade: Grade,
        actualPaymentAmount: String
    ) {
        Logger.d("BiLaiWebPay:web支付")
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // totalFee comes from actualPaymentAmount, not from grade, and customizedProduct is a
        // fixed value.
        val map = hashMapOf(
            "phToken" to ph,
            "phoneNumber" to phone,
            "totalFee" to actualPaymentAmount,
            "outTradeNo" to outTradeNo,
            "customizedProduct" to "八爪鱼"
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.BILAIPAY) {
            api.bilaiWebPay(map)
        }
    }
    /**
     * 发起支付
     * @param outTradeNo 订单号
     * @param grade 会员等级实例
     * @param actualPaymentAmount 实际支付金额
     * @param payType 支付类型
     * @param device 设备
     */
    fun BiLaiPay(
        outTradeNo: String,
        grade: Grade, actualPaymentAmount: String,
        payType: String, device: String
    ) {
        Logger.d("RechargeViewModel:支付宝支付")
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Sends the same fields as BiLaiWebPay plus payType and device. It also uses the same
        // HttpReqType.BILAIPAY tag, so responses to the two methods share one type.
        val map = hashMapOf(
            "phToken" to ph,
            "phoneNumber" to phone,
            "payType" to payType,
            "totalFee" to actualPaymentAmount,
            "outTradeNo" to outTradeNo,
            "customizedProduct" to "八爪鱼",
            "device" to device
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.BILAIPAY) {
            api.bilaiPay(map)
        }
    }

    /**
     * 查询订单是否已经充值
     * @param outTradeNo 订单号
     */
    fun biLaiPayStatus(outTradeNo: String) {
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // The status queries send only the phone, the token and outTradeNo. That order number must
        // be the one used when the payment was started.
        val map = hashMapOf(
            "phToken" to ph,
            "phoneNumber" to phone,
            "outTradeNo" to outTradeNo
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.BILAIPAYSTATUS) {
            api.biLaiPayStatus(map)
        }
    }
    /**
     * web支付查询是否已经充值
     * @param outTradeNo 订单号
     */
    fun webPayStatus(outTradeNo: String) {
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = hashMapOf(
            "phToken" to ph,
            "phoneNumber" to phone,
            "outTradeNo" to outTradeNo
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        // Only the tag and endpoint differ from biLaiPayStatus; the map has the same three fields.
        doAsync(HttpReqType.WEBPAYQUERY) {
            api.webPayStatus(map)
        }
    }

    /**
     * 扫码支付查询是否已经充值
     * @param outTradeNo 订单号
     */
    fun codePayStatus(outTradeNo: String) {
        val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val ph = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Query for scan-code payments, tagged QRPAYSTATU. The request fields match the other
        // status queries.
        val map = hashMapOf(
            "phoneNumber" to phone,
            "phToken" to ph,
            "outTradeNo" to outTradeNo
        )
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.QRPAYSTATU) {
            api.appQRPayStatus(map)
        }
    }
}
