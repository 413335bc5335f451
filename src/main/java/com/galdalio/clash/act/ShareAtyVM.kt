/*
 * Requests share info for a phone number, sending it with the stored ph_token under
 * HttpReqType.APPSHAREINFO.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ShareAtyVM:PublicViewMode() {
    fun share(phone:String){
        var api = NetService.getInstances().createHttps(HttpApi::class.java)
        // A missing token falls back to an empty string rather than being left out.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val params = mutableMapOf("phoneNumber" to phone,"phToken" to phToken)
        doAsync(HttpReqType.APPSHAREINFO) { api.appShareInfo(params) }
    }
}
