/*
 * Builds the app-data request from the given phone and the stored ph_token, then hands it to the
 * base class's doAsync tagged APPDATAINFO.
 */
package com.galdalio.clash.fragment.mine

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class MineViewModel : PublicViewMode() {

    fun appDataInfo(phone: String) {
        val map = mutableMapOf<String, Any>()
        map["phoneNumber"] = phone
        // A missing key returns the empty default, so the !! does not throw for an absent token.
        map["phToken"] = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val backendService = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.APPDATAINFO) { backendService.appDataInfo(map) }
    }

}
