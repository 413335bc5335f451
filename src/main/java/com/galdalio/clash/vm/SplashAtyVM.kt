/*
 * Gathers the splash screen's startup requests: a version check, a login check, a splash
 * background fetch, login, two registration variants and a file download. Each request builds its
 * parameters, picks a service from NetService and passes a lambda tagged with an HttpReqType to
 * doAsync or doAsyncEncodeStr from PublicViewMode. The download goes straight to
 * NetService.downloadFile with the caller's listener.
 */
package com.galdalio.clash.vm

import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SplashAtyVM : PublicViewMode() {

    /**
     * Sends the stored token and remembered phone number along with fixed version fields; only the
     * token is left out of the log line.
     */
    fun appCheck() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map: MutableMap<String, Any> = mutableMapOf()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber
        map["versionNo"] = "1060"
        map["versionType"] = "1"
        map["invitationCode"] = "5055"
        Log.d("appCheck==>" + map.filterKeys { it != "phToken" }.toString())
        doAsync(HttpReqType.App_VERION_CHECK) { api.appUpgrade(map) }
    }

    fun checkLogin() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map: MutableMap<String, Any> = mutableMapOf()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            api.checkLogin(
                map
            )
        }
    }

    /**
     * The listener is passed through unchanged; this view model adds no handling of its own.
     */
    fun downLoadFile(url: String, downLoadListener: DownLoadListener) {
        NetService.getInstances().downloadFile(url, downLoadListener)
    }

    fun getSplashBg() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.SplashBg) { api.splashBg() }
    }

    /**
     * Unlike LoginAtyVM.login, this map has no idfa or oaid fields and nothing is logged.
     */
    fun login(username: String, password: String) {
        val map: MutableMap<String, Any> = mutableMapOf()
        map["phoneNumber"] = username
        map["password"] = password
        map["osType"] = "android"
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) { api.login(map) }
    }

    fun register(params: MutableMap<String, String>) {
        android.util.Log.e("data", "register ....")
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.REGISTER) { api.register(params) }
    }

    /**
     * Serializes params to a JSON request body with Gson instead of passing the map. It reports
     * under the same REGISTER tag as register, so results from both variants share one
     * HttpReqType.
     */
    fun registerByEncryption(params: MutableMap<String, String>) {
        android.util.Log.e("data", "register ....")
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val body = Gson().toJson(params)
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.REGISTER) { api.encryptionRegister(body) }
    }

}
