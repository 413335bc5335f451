/*
 * Sends the password change request. The map holds the phone number, the new and old passwords,
 * the saved ph_token and a fixed osType of "android". It runs through doAsync tagged CHANGE_PWD,
 * which is the type ChangePwdActivity's observer checks.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ChangePwdViewModel : PublicViewMode() {
    // region API调用
    fun changePwd(userName: String,newPwd: String,oldPwd: String) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token","")
        val map = mutableMapOf("phoneNumber" to userName, "newPassword" to newPwd,"oldPassword" to oldPwd, "phToken" to phToken!! ,"osType" to "android")
        doAsync(HttpReqType.CHANGE_PWD) { api.changePwd(map) }
    }
}
