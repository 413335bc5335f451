/*
 * Builds the form parameters for the two point card calls from the stored phone number and token.
 * It runs each call through doAsync with a request type tag, which the observing activity uses to
 * route the loading, success and failure callbacks.
 */
package com.galdalio.clash.act

import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class MyPointCardVM:BaseViewMode() {

    /** 获取点卡信息 */
    fun getPointCardSurplus(){
        // When a key is missing, decodeString returns the given default, so the non-null assertion
        // holds and an empty value is sent instead.
        val username = MMKV.defaultMMKV().decodeString("remember_username","")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token","")!!
        Logger.d("获取点卡信息")
        val params = HashMap<String, Any?>()
        params["phoneNumber"] = username
        params["phToken"] = token
        val httpApi = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GET_POINTCARD_SURPLUS) {httpApi.getPointCardSurplus(params)}
    }

    /**
     * 充值点卡
     * @param cardCode String
     */
    fun rechargePointCard(cardCode:String){
        val httpApi = NetService.instances.createHttps(HttpApi::class.java)
        val username = MMKV.defaultMMKV().decodeString("remember_username","")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token","")!!
        val params = HashMap<String, Any?>()
        params["phoneNumber"] = username
        params["cardCode"] = cardCode
        params["phToken"] = token
        // Same credentials as the balance query plus the card code, tagged POINT_CARD_RECHARGE so
        // the activity can tell the two responses apart.
        doAsync(HttpReqType.POINT_CARD_RECHARGE){httpApi.pointCardSurplusRecharge(params)}
    }
}
