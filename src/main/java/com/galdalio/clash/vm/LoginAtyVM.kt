/*
 * Builds parameter maps for login-related requests and hands each one, tagged with an HttpReqType,
 * to the doAsync or doAsyncEncodeStr helpers inherited from PublicViewMode. checkLogin reads the
 * token and remembered phone number from the default MMKV store, and upgradeVersion reads the
 * phone number, so those keys must be written first. login takes its credentials as arguments
 * instead.
 */
package com.galdalio.clash.vm

import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class LoginAtyVM : PublicViewMode() {

    /**
     * Missing MMKV keys fall back to the empty-string default, so the request still goes out.
     * CheckLoginRsp is handed to doAsyncEncodeStr together with the call.
     */
    fun checkLogin() {
        Log.d("checkLogin.....")
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map: MutableMap<String, Any> = mutableMapOf()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber

        // Drops phToken from the logged copy only; the map sent to checkLogin still carries it.
        Log.d("checkLogin params==>" + map.filterKeys { it != "phToken" }.toString())
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            api.checkLogin(
                map
            )
        }
    }

    fun login(username: String, password: String, oaid: String) {
        Log.d("login.....")
        val map: MutableMap<String, Any> = mutableMapOf()
        map["phoneNumber"] = username
        map["password"] = password
        map["osType"] = "android"
        map["idfa"] = ""
        map["oaid"] = oaid

        // Excludes password from the logged copy only; the map sent to api.login still holds it.
        Log.d("login params==>" + map.filterKeys { it != "password" }.toString())
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) { api.login(map) }
    }

    fun upgradeVersion() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val map: MutableMap<String, Any> = mutableMapOf()
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        map["phoneNumber"] = phoneNumber
        map["versionNo"] = "1060"
        map["versionType"] = "1"
        map["invitationCode"] = "5055"
        Log.d("appCheck==>" + map.toString())

        doAsync(HttpReqType.GETAPPVERION) { api.upgradeVersion(map) }
    }

}
